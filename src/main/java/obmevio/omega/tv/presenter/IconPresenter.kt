package obmevio.omega.tv.presenter

import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import obmevio.omega.R

/**
 * Builds themed ImageCardViews whose background fades in on focus and out on blur; binds only
 * IconItem, leaving other items unbound.
 */
class IconPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Set up an ImageCardView for the Icon
        val themeWrapper = ContextThemeWrapper(parent.context, R.style.IconCardTheme)
        val icon = ImageCardView(themeWrapper)

        // Set up our Icon ImageView styles
        val mainImageView = icon.mainImageView

        // Apply our Icon background to the ImageView
        mainImageView.setBackgroundResource(R.drawable.icon_focused)
        val iconBackground = mainImageView.background
        // The drawable stays attached but transparent, so the focus animation only has to drive
        // alpha between 0 and 255.
        iconBackground.alpha = 0 // Set to be invisible by default

        // Reads the background again at focus time, so a replaced background is the one animated.
        icon.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            animateIconBackground(mainImageView.background, hasFocus)
        }

        return ViewHolder(icon)
    }

    // Flag the icon's background drawable to be animated when focused: visible/invisible
    private fun animateIconBackground(iconBackground: Drawable, hasFocus: Boolean) {
        if (hasFocus) { // Make icon background visible
            // Alpha runs on the 0..255 drawable scale; each focus change starts a new 200 ms
            // animator from the fixed start value.
            ObjectAnimator.ofInt(iconBackground, "alpha", 0, 255)
                .setDuration(ANIMATION_DURATION)
                .start()
        } else { // Make icon background invisible
            ObjectAnimator.ofInt(iconBackground, "alpha", 255, 0)
                .setDuration(ANIMATION_DURATION)
                .start()
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Views of another type are ignored, so a mismatched holder leaves the card unchanged.
        if (viewHolder?.view is ImageCardView) {
            val holder = viewHolder.view as ImageCardView

            // A safe cast: a non-IconItem leaves text and image from any earlier bind in place.
            val iconItem = item as? IconItem
            // Now that we have an IconItem, let's bind it to the holder's view
            if (iconItem != null) {
                // Store the IconItem on the ImageCardView for later use
                holder.tag = iconItem

                // Set the titles
                holder.titleText = iconItem.title
                holder.contentText = iconItem.description

                // Time to bind the image our ImageView
                val ctx = viewHolder.view.context
                // With no image name Glide is not called, so the previous image on a recycled card
                // stays.
                iconItem.localImageResourceId?.let {
                    Glide.with(ctx)
                        .asDrawable()
                        .load(it)
                        .into(holder.mainImageView)
                }
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        // Remove references to images
        if (viewHolder?.view is ImageCardView) {
            // Clearing both drawables drops image references while the card waits to be reused.
            val cardView = viewHolder.view as ImageCardView
            cardView.badgeImage = null
            cardView.mainImage = null
        }
    }

    companion object {
        // The length of time used to fade the ImageView's background when selected/unselect
        private const val ANIMATION_DURATION = 200L
    }

}
