/*
 * Builds a main-only card from the tag layout, holding a name text and an icon that callers fill
 * through title, color and icon. Focus moves are first offered to an assignable FocusSearcher.
 * When that searcher returns null, or none is set, the default focus search runs.
 */
package obmevio.omega.tv.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.leanback.widget.BaseCardView
import obmevio.omega.R

open class TagCardView(context: Context) : BaseCardView(context) {
    private var mTagNameText: TextView? = null
    private var mTagIcon: ImageView? = null

    /**
     * TagPresenter reassigns this for recognised items only, so a recycled card otherwise keeps
     * the previous searcher.
     */
    var mFocusSearcher: FocusSearcher? = null

    init {
        cardType = CARD_TYPE_MAIN_ONLY
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.tv_presenter_tag, this)
        mTagNameText = findViewById<View>(R.id.text_tag_name) as TextView
        mTagIcon = findViewById(R.id.icon)
    }

    override fun focusSearch(direction: Int): View? {
        val view = mFocusSearcher?.onFocusSearch(this, direction)
        return if (view != null) view else super.focusSearch(direction)
    }

    fun title(text: String ) {
        mTagNameText?.text = text
    }

    fun color(@ColorInt color: Int) {
        mTagNameText?.setTextColor(color)
    }

    /**
     * A null drawable changes nothing; the color argument is unused here.
     */
    fun icon(drawable: Drawable?, @ColorInt color: Int) {
        // The icon becomes visible only here, so a card hidden by a bind stays hidden when the
        // drawable is null.
        if(drawable != null) {
            mTagIcon?.visibility = View.VISIBLE
            mTagIcon?.setImageDrawable(drawable)
        }
    }

}
