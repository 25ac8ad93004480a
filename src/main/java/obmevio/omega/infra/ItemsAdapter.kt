/*
 * Shows paged Mem items as cards in a RecyclerView: each holder is a CardViewHolder built from the
 * given layout with the onBind and click callbacks, and the diff callback decides which items
 * changed between page lists.
 */
package obmevio.omega.infra

import android.view.View
import android.view.ViewGroup

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import obmevio.omega.model.Mem

class ItemsAdapter(
    private val layout: Int,
    private val onBind: (CardViewHolder, Mem) -> Unit,
    private val click: (View, Mem) -> Unit,
    private val retry: () -> Unit
) : PagedListAdapter<Mem, RecyclerView.ViewHolder>(COMPARATOR) {
  companion object {
    val COMPARATOR = object : DiffUtil.ItemCallback<Mem>() {
      // Identity uses Mem equality while content compares the JSON, so an equal item whose JSON
      // changed is rebound in place rather than replaced.
      override fun areItemsTheSame(oldItem: Mem, newItem: Mem): Boolean {
        return oldItem == newItem
      }

      override fun areContentsTheSame(oldItem: Mem, newItem: Mem): Boolean {
        return oldItem.json() == newItem.json()
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return CardViewHolder.create(parent, layout, onBind, click)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (holder) {
      is CardViewHolder -> {
        holder.bind(getItem(position))
      }
    }
  }

  fun setNetworkState(networkState: NetworkState?) {
  }
}
