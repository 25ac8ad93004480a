/*
 * Creates focusable TagCardViews whose background switches between two resource colors as their
 * selection changes, and binds four item kinds into them. The colors are resolved in
 * onCreateViewHolder and kept in presenter fields that the selection override reads. Each bind
 * first resets the text color and hides the icon, then sets the card fields that suit the item's
 * type.
 */
package obmevio.omega.tv.presenter

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import obmevio.omega.R

class TagPresenter : Presenter() {

    /**
     * Assigned before each card is constructed, so any selection change on a new card reads
     * resolved colors.
     */
    private var sDefaultBackgroundColor: Int = 0;
    private var sSelectedBackgroundColor: Int = 0;

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.background)
        sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
        val cardView = object : TagCardView(parent.context) {
            // The background color is updated before the superclass handles the selection change.
            override fun setSelected(selected: Boolean) {
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }

        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        // Paints the default background at once rather than waiting for a selection change.
        updateCardBackgroundColor(cardView, false)

        return ViewHolder(cardView)
    }

    private fun updateCardBackgroundColor(view: TagCardView, selected: Boolean) {
        val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor

        view.setBackgroundColor(color)

    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val cardView = viewHolder?.view
        if (cardView is TagCardView) {
            // A recycled card starts with the layout's text color and no icon.
            cardView.color(ContextCompat.getColor(cardView.context, R.color.unselected))
            cardView.findViewById<View>(R.id.icon).visibility = View.GONE

            // Items of any other type keep the tag, title, listener and searcher from the previous
            // bind.
            if (item is TagItem) {
                cardView.tag = item
                cardView.title(item.title)
                // The lambda reads the item's listener at click time, so a null listener turns the
                // click into a no-op.
                cardView.setOnClickListener { v: View? -> item.listener?.onClick(v) }
                cardView.mFocusSearcher = item.focusSearcher
            } else if ( item is MemItem) {
                cardView.tag = item
                cardView.title(item.mem.label())
                cardView.setOnClickListener { v: View? -> item.listener?.onClick(v) }
                cardView.mFocusSearcher = item.focusSearcher
            } else if ( item is ColoredItem) {
                cardView.tag = item
                cardView.title(item.mem.label())
                // Only this branch replaces the reset text color, using a color resource id
                // carried by the item.
                cardView.color(ContextCompat.getColor(cardView.context, item.color))
                cardView.setOnClickListener { v: View? -> item.listener?.onClick(v) }
                cardView.mFocusSearcher = item.focusSearcher
            } else if ( item is TagIconItem) {
                cardView.tag = item
                // An unknown drawable id makes the icon call a no-op, leaving no icon.
                cardView.icon(ContextCompat.getDrawable(cardView.context, item.drawable), ContextCompat.getColor(cardView.context, item.color))
                // TagIconItem.listener is a var, so a listener reassigned after binding is still
                // the one called on click.
                cardView.setOnClickListener { v: View? -> item.listener?.onClick(v) }
                cardView.mFocusSearcher = item.focusSearcher
            }
        }
    }

    /**
     * Nothing is released on unbind. The tag and listener stay in place until a later bind
     * replaces them.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
}
