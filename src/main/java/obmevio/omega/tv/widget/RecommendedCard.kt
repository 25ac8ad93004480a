/*
 * Builds a focusable Leanback card styled by RecommendedCardStyle from the tv_recommended_card
 * layout. Its setters look up each child by id on every call rather than caching views.
 */
package obmevio.omega.tv.widget

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import obmevio.omega.R

/**
 * The style is applied by wrapping the context with defStyleAttr 0, so the base card takes its
 * look from that wrapped theme.
 */
open class RecommendedCard(context: Context) : BaseCardView(ContextThemeWrapper(context, R.style.RecommendedCardStyle), null, 0) {
    init {
        LayoutInflater.from(context).apply {
            inflate(R.layout.tv_recommended_card, this@RecommendedCard)
        }
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun title(text: String) {
        // The text setters do nothing when the view is absent, but a view of another type with
        // this id fails the cast.
        findViewById<View>(R.id.primary_text)?.let {
            (it as TextView).text = text
        }
    }

    fun info(text: String) {
        findViewById<View>(R.id.info_text)?.let {
            (it as TextView).text = text
        }
    }

    fun description(text: String) {
        findViewById<View>(R.id.recommendation_text)?.let {
            (it as TextView).text = text
        }
    }

    /**
     * The image accessors return null when the layout has no view with that id.
     */
    fun mainImageView() =
            findViewById<View>(R.id.main_image) as ImageView?

    fun personImageView() =
            findViewById<View>(R.id.person_image) as ImageView?

    fun setInfoAreaBackgroundColor(color: Int) {
        findViewById<View>(R.id.details_container).setBackgroundColor(color)
    }
}
