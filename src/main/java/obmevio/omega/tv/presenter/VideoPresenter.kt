/*
 * Builds and fills Leanback image cards for Mem items. onCreateViewHolder reads two background
 * colors from resources and makes a focusable card whose colors follow its selected state.
 * onBindViewHolder sets the title and content text through the two injected functions and loads
 * the poster with Glide behind a spinner, and onUnbindViewHolder drops the images. The color
 * fields are set only in onCreateViewHolder, so coloring must not run before it.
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

class VideoPresenter(
    private val fnLabel: (Mem, Context) -> String = CardPresenter.LABEL,
    private val fnContent: (Mem, Context) -> String = CardPresenter.NULL
) : Presenter() {
    /**
     * Delegates.notNull makes any read before the first assignment in onCreateViewHolder throw
     * IllegalStateException.
     */
    private var sDefaultBackgroundColor by Delegates.notNull<Int>()
    private var sSelectedBackgroundColor by Delegates.notNull<Int>()

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Read again from the parent's context on every view holder creation and shared by all
        // cards.
        sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
        sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)

        // Card that switches its colors when it gets selected.
        val cardView = object : ImageCardView(ContextThemeWrapper(parent.context, R.style.MovieCardCompleteTheme)) {
            // Each selection change recolors the card and its info area before the view's own
            // selection handling runs.
            override fun setSelected(selected: Boolean) {
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        // Paints the default color at once, before any selection change.
        updateCardBackgroundColor(cardView, false)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Items must be Mem; any other type throws ClassCastException here.
        val mem = item as Mem

        val cardView = viewHolder.view
        if (cardView is ImageCardView) {
            val context = cardView.context
            cardView.titleText = fnLabel.invoke(mem, context)
            cardView.contentText = fnContent.invoke(mem, context)
            // A fixed 480 by 270 pixel image area, which is a 16:9 frame.
            cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)

            // The spinner, with stroke 1 and radius 50, shows while Glide loads; it is started
            // here because an unstarted one would not animate.
            val spinner = CircularProgressDrawable(context)
            spinner.strokeWidth = 1f
            spinner.centerRadius = 50f
            spinner.start()
            // The poster is cropped to fill the image view.
            Glide.with(context)
                .load(mem.posterYT())
                .apply(RequestOptions()
                    .placeholder(spinner)
                    .centerCrop()
                )
                .into(cardView.mainImageView)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view
        if (cardView is ImageCardView) {
            // Drop the references to the images.
            cardView.badgeImage = null
            cardView.mainImage = null
        }
    }

    /**
     * Uses one color for both the card and its info area so the two always match.
     */
    private fun updateCardBackgroundColor(view: ImageCardView, selected: Boolean) {
        val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor

        view.setBackgroundColor(color)
        view.setInfoAreaBackgroundColor(color)
    }

    private fun updateCardBackgroundColor(view: RecommendedCard, selected: Boolean) {
        val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor

        view.setBackgroundColor(color)
        view.setInfoAreaBackgroundColor(color)
    }

    companion object {
        private const val CARD_WIDTH = 480
        private const val CARD_HEIGHT = 270
    }
}
