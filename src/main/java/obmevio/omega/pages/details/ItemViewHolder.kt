/*
 * Base holder for poster rows: subclasses bind an Item against the PostersViewModel and may hook
 * attach and detach, which do nothing by default.
 */
package obmevio.omega.pages.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(model: PostersViewModel, to: Item?)

    open fun onViewAttachedToWindow(model: PostersViewModel) {}
    open fun onViewDetachedFromWindow(model: PostersViewModel) {}
}
