/*
 * Shows a list of Mem items as cards, one per item. Each card inflates the carousel item layout,
 * loads the item's large visual into its image through Glide, and shows the item's label in a
 * toast when tapped. The item list is fixed when the adapter is built.
 */
package obmevio.omega.pages.wtw

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import obmevio.omega.R
import obmevio.omega.model.Mem

class CardStackAdapter(private var items: List<Mem> = emptyList()) : RecyclerView.Adapter<CardStackAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.item_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.what_to_watch_carousel_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * The click listener is replaced on every bind, so a recycled card always toasts the label of
     * the item it currently shows.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mem = items[position]

        Glide.with(holder.poster).load(mem.visualBig()).into(holder.poster)

        holder.itemView.setOnClickListener { v ->

            Toast.makeText(v.context, mem.label(), Toast.LENGTH_SHORT).show()

        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
