/*
 * Builds focusable leanback image cards and fills them with a Mem's label, content text and
 * poster. The label and content strings come from two functions passed to the constructor, which
 * default to CardPresenter's LABEL and NULL. Background colours are read from resources each time
 * a view holder is created and kept in fields, and an overriding setSelected repaints the card on
 * each selection change. Posters load through Glide behind a spinning placeholder. Unbinding
 * clears the images so that recycled cards show nothing stale.
 */
package obmevio.omega.tv.presenter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import kotlin.properties.Delegates

import obmevio.omega.R
import obmevio.omega.model.Mem
import obmevio.omega.tv.widget.RecommendedCard

/**
 * A ChannelPresenter is used to generate Views and bind Objects to them on demand.
 * It contains an Image CardView
 */
class ChannelPresenter(
        private val fnLabel: (Mem, Context) -> String = CardPresenter.LABEL,
        private val fnContent: (Mem, Context) -> String = CardPresenter.NULL)
    : Presenter() {

    /**
     * Delegates.notNull throws if this is read before onCreateViewHolder assigns it; the first
     * read there comes after the assignment.
     */
    private var sSelectedBackgroundColor: Int by Delegates.notNull()
    private var sDefaultBackgroundColor:  Int by Delegates.notNull()

    companion object {
        private const val CARD_WIDTH = 480
        private const val CARD_HEIGHT = 270
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
        sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
        // The override keeps the background and info area colours in step with each selection
        // change.
        val cardView = object : ImageCardView(ContextThemeWrapper(parent.context, R.style.MovieCardSimpleTheme)) {
            override fun setSelected(selected: Boolean) {
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }

        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        // Starts every new card in the unselected colours.
        updateCardBackgroundColor(cardView, false)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val mem = item as Mem
        if (viewHolder.view is ImageCardView) {
            val cardView = viewHolder.view as ImageCardView

            val context = viewHolder.view.context
            cardView.titleText = fnLabel(mem, context)
            cardView.contentText = fnContent(mem, context)
            // Fixes the image area at 480 by 270, a 16:9 frame that centerCrop fills.
            cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)

            // Each bind creates and starts its own spinner, shown until Glide delivers the poster.
            val circularProgressDrawable = CircularProgressDrawable(context).apply {
                setStrokeWidth(1f)
                centerRadius = 50f
                start()
            }

            val options = RequestOptions().placeholder(circularProgressDrawable)
                    .centerCrop()

            Glide.with(context)
                    .load(mem.poster())
                    .apply(options)
                    .into(cardView.mainImageView)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        if (viewHolder.view is ImageCardView) {
            val cardView = viewHolder.view as ImageCardView
            cardView.badgeImage = null
            // Nulling the images drops references to the previous item's drawables.
            cardView.mainImage = null
        }
    }

    private fun updateCardBackgroundColor(cardView: ImageCardView, selected: Boolean) {
        val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor

        cardView.setBackgroundColor(color)
        cardView.setInfoAreaBackgroundColor(color)
    }

    private fun updateCardBackgroundColor(view: RecommendedCard, selected: Boolean) {
        val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor

        view.setBackgroundColor(color)
        view.setInfoAreaBackgroundColor(color)
    }
}
