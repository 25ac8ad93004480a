/*
 * Builds a focusable Leanback card with a main image, a title, an info line and an optional badge
 * left of the info line. The constructor inflates the card and adds the title, content and badge
 * views to the info area. It then rewires their RelativeLayout rules. Selection changes go to the
 * updateBackgroundColor callback before the base class handles them, so the owner can recolor the
 * card. The main image fades in when its alpha is zero at attach time.
 */
package obmevio.omega.tv.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import obmevio.omega.R

class PosterCard(private val updateBackgroundColor: (PosterCard, Boolean) -> Unit, context: Context) : BaseCardView(context, null, R.attr.imageCardViewStyle) {

    private val mImageView: ImageView

    private val mFadeInAnimator: ObjectAnimator

    // components
    private val mInfoArea: ViewGroup
    private val mTitleView: TextView
    private val mContentView: TextView
    private val mBadgeImage: ImageView


    /**
     * Lets fadeIn start the animator only while the card is in a window.
     */
    private var mAttachedToWindow: Boolean = false

    fun label(text: String) {
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        (LayoutInflater.from(context)).apply {
            inflate(R.layout.tv_poster_card, this@PosterCard)

            mImageView = findViewById<View>(R.id.main_image) as ImageView
            // Without a drawable the image stays invisible but keeps its space.
            if (mImageView.drawable == null)
                mImageView.visibility = View.INVISIBLE

            // A single target value means alpha animates from its current value to 1 over the
            // platform's short animation time.
            mFadeInAnimator = ObjectAnimator.ofFloat(mImageView, View.ALPHA, 1.0f).apply {
                duration = mImageView.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            }

            mInfoArea = findViewById<View>(R.id.info_field) as ViewGroup

            // Inflating without attaching returns the TextView itself rather than the info area.
            // Adding the views by hand makes this add order the child order.
            mTitleView = inflate(R.layout.tv_poster_card_title, mInfoArea, false) as TextView
            mInfoArea.addView(mTitleView)

            mContentView = inflate(R.layout.tv_poster_card_content, mInfoArea, false) as TextView
            mInfoArea.addView(mContentView)

            mBadgeImage = inflate(R.layout.tv_poster_card_badge_left, mInfoArea, false) as ImageView
            mInfoArea.addView(mBadgeImage)

            run {
                val contentLayoutParams = mContentView.layoutParams as RelativeLayout.LayoutParams
                // The content line drops its start anchors and is placed after the badge, so the
                // badge sits to its left.
                contentLayoutParams.removeRule(RelativeLayout.START_OF)
                contentLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
                contentLayoutParams.addRule(RelativeLayout.END_OF, mBadgeImage.id)
                mContentView.layoutParams = contentLayoutParams

                (mBadgeImage.layoutParams as RelativeLayout.LayoutParams).let {
                    it.addRule(RelativeLayout.ALIGN_BOTTOM, mContentView.id)
                    mBadgeImage.layoutParams = it
                }
                if (mBadgeImage.drawable == null)
                    mBadgeImage.visibility = View.GONE
            }

        }
    }

    fun setMainImageDimensions(width: Int, height: Int) {
        val layoutParams = mImageView.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        mImageView.layoutParams = layoutParams
    }

    fun title(text: String) {
        mTitleView.text = text
    }

    fun info(text: String) {
        mContentView.text = text
    }

    fun setBadgeImage(drawable: Drawable?) {
        mBadgeImage.setImageDrawable(drawable)
        if (drawable != null) {
            mBadgeImage.visibility = View.VISIBLE
        } else {
            mBadgeImage.visibility = View.GONE
        }
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    fun mainImageView() = mImageView


    override fun setSelected(selected: Boolean) {
        updateBackgroundColor(this, selected)
        super.setSelected(selected)
    }

    fun setInfoAreaBackgroundColor(color: Int) {
        mInfoArea.setBackgroundColor(color)
    }

    /**
     * Start fade in animation for the main image
     */
    private fun fadeIn() {
        mImageView.alpha = 0f
        // A detached card keeps alpha at 0, so onAttachedToWindow sees that and starts the fade
        // later.
        if (mAttachedToWindow) {
            mFadeInAnimator.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mAttachedToWindow = true
        if (mImageView.alpha == 0f) {
            fadeIn()
        }
    }

    override fun onDetachedFromWindow() {
        mAttachedToWindow = false
        // Cancel and restore full opacity so a card that detaches mid-fade is not left half
        // transparent.
        mFadeInAnimator.cancel()
        mImageView.alpha = 1f
        super.onDetachedFromWindow()
    }
}
