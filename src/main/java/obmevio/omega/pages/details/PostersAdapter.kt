/*
 * Turns the list of Item values into RecyclerView rows. getItemViewType maps each Item subtype to
 * a number, onCreateViewHolder inflates the layout and holder for that number, and
 * onBindViewHolder passes the shared PostersViewModel and the item to the holder. Attach and
 * detach calls are forwarded to the holder with the same model, so a holder can watch model data
 * only while it is on screen.
 */
package obmevio.omega.pages.details

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import obmevio.common.R

class PostersAdapter(
    val model: PostersViewModel,
    val pages: ArrayList<Item> = ArrayList()
) : RecyclerView.Adapter<ItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return when (viewType) {
            // Codes 1 and 2 come from MainPoster and QRCode in getItemViewType; 0 (Poster) and any
            // other code use the plain poster layout.
            1 ->
                MainPosterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.details_posters_mainposter, parent, false)
                )

            2 ->
                QRCodeViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.details_posters_qrcode, parent, false)
                )

            else ->
                PosterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.details_posters_poster, parent, false)
                )
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // getOrNull hands the holder null instead of throwing when position is past the list end.
        holder.bind(model, pages.getOrNull(position))
    }

    override fun getItemViewType(position: Int): Int {
        return when (val item = pages[position]) {
            is Item.QRCode -> 2
            is Item.MainPoster -> 1
            is Item.Poster -> 0
        }
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    override fun onViewAttachedToWindow(holder: ItemViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onViewAttachedToWindow(model)
    }

    override fun onViewDetachedFromWindow(holder: ItemViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onViewDetachedFromWindow(model)
    }
}
