/*
 * Turns Mem items into leanback cards for rows and grids. onCreateViewHolder picks one card kind
 * per presenter: recommended over poster, and poster over the plain ImageCardView. It also makes
 * each card repaint its background when selected. onBindViewHolder fills the title, second line
 * and images by the card's runtime type, and onUnbindViewHolder clears images before reuse. The
 * companion's functions are the choices for fnLabel and fnContent, several of them built on the
 * rating formatter at its end.
 */
package obmevio.omega.tv.presenter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlin.math.roundToInt
import obmevio.omega.Json
import obmevio.omega.R
import obmevio.omega.model.C
import obmevio.omega.model.Mem
import obmevio.omega.tv.widget.PosterCard
import obmevio.omega.tv.widget.RecommendedCard
import obmevio.omega.utils.Helpers

/**
 * Cards of a grid or row of Mem items: an ImageCardView by default, a PosterCard when poster is
 * set, a RecommendedCard when recommended is set. fnLabel gives the title line and fnContent the
 * second line; labelOnly shows the title line alone.
 */
class CardPresenter(
        private val fnLabel: (Mem, Context) -> String,
        private val fnContent: (Mem, Context) -> String,
        private val labelOnly: Boolean = false,
        private val poster: Boolean = false,
        private val recommended: Boolean = false) : Presenter() {

    /**
     * Both colors are read again from the parent's context each time a view is made and are used
     * by every updateCardBackgroundColor call.
     */
    private var sDefaultBackgroundColor = 0
    private var sSelectedBackgroundColor = 0

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
        sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)

        // recommended is tested first, so with both flags set the card is a RecommendedCard.
        val view: View = when {
            recommended -> object : RecommendedCard(parent.context) {
                // Overriding setSelected keeps the background in step with focus; the color is set
                // before the superclass handles the selection.
                override fun setSelected(selected: Boolean) {
                    updateCardBackgroundColor(this, selected)
                    super.setSelected(selected)
                }
            }.also { updateCardBackgroundColor(it, false) }
            // PosterCard takes the repaint as a callback instead of an override.
            poster -> PosterCard({ card, selected -> updateCardBackgroundColor(card, selected) }, parent.context)
                    .also { updateCardBackgroundColor(it, false) }
            else -> object : ImageCardView(ContextThemeWrapper(parent.context,
                    if (labelOnly) R.style.MovieCardSimpleTheme else R.style.MovieCardCompleteTheme)) {
                override fun setSelected(selected: Boolean) {
                    updateCardBackgroundColor(this, selected)
                    super.setSelected(selected)
                }
            }.also {
                // labelOnly cards put the info area under the image, alongside the simpler theme
                // chosen above.
                if (labelOnly) it.cardType = BaseCardView.CARD_TYPE_INFO_UNDER
                // The card is focusable in both modes so it can be selected both with and without
                // touch.
                it.isFocusable = true
                it.isFocusableInTouchMode = true
                // The first paint uses the unselected color.
                updateCardBackgroundColor(it, false)
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Items must be Mem; anything else makes the cast throw.
        val mem = item as Mem
        val context = viewHolder.view.context
        when (val card = viewHolder.view) {
            is RecommendedCard -> {
                card.title(fnLabel(mem, context))
                card.info(fnContent(mem, context))
                // The recommending user is read from the RECOMMENDED object; that user's label
                // becomes the description and their avatar fills the person image.
                val user = Mem.of(mem.json().path(C.RECOMMENDED).path("user"))
                card.description(user.label())
                card.mainImageView()?.let { load(context, mem.visual(), it) }
                card.personImageView()?.let { load(context, user.visualAvatar(), it) }
            }
            is PosterCard -> {
                card.title(fnLabel(mem, context))
                // With labelOnly, the info line is set to empty text rather than hidden.
                card.info(if (labelOnly) "" else fnContent(mem, context))
                card.setMainImageDimensions(POSTER_WIDTH, POSTER_HEIGHT)
                card.mainImageView().visibility = View.VISIBLE
                // Falls back to the general visual when the item has no poster.
                load(context, mem.poster() ?: mem.visual(), card.mainImageView())
            }
            is ImageCardView -> {
                card.titleText = fnLabel(mem, context)
                // null leaves the content line without text on labelOnly cards.
                card.contentText = if (labelOnly) null else fnContent(mem, context)
                card.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
                load(context, mem.visual(), card.mainImageView)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Images are cleared so a recycled card does not show the previous item's picture while
        // the next one loads.
        when (val card = viewHolder.view) {
            is ImageCardView -> {
                card.badgeImage = null
                card.mainImage = null
            }
            is PosterCard -> card.mainImageView().setImageDrawable(null)
            is RecommendedCard -> {
                card.mainImageView()?.setImageDrawable(null)
                card.personImageView()?.setImageDrawable(null)
            }
        }
    }

    private fun load(context: Context, url: String, view: android.widget.ImageView) {
        // Glide ties the load to the context and replaces any earlier load into the same view;
        // center crop fills the image bounds.
        Glide.with(context)
                .load(url)
                .apply(RequestOptions().centerCrop())
                .into(view)
    }

    private fun updateCardBackgroundColor(view: ImageCardView, selected: Boolean) {
        // The three overloads differ only in the card type they accept.
        val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor
        view.setBackgroundColor(color)
        view.setInfoAreaBackgroundColor(color)
    }

    private fun updateCardBackgroundColor(view: PosterCard, selected: Boolean) {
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
        /**
         * These sizes go to setMainImageDimensions for plain cards; the POSTER pair applies to
         * poster cards.
         */
        private const val CARD_WIDTH = 313
        private const val CARD_HEIGHT = 176
        private const val POSTER_WIDTH = 200
        private const val POSTER_HEIGHT = 300

        /** The item's own label. */
        val LABEL: (Mem, Context) -> String = { mem, _ -> mem.label() }

        /** No second line. */
        val NULL: (Mem, Context) -> String = { _, _ -> "" }

        /** The year of the premiere, or the year field. */
        val YEAR: (Mem, Context) -> String = { mem, _ -> Helpers.year(mem) }

        /** The description, if the item has one. */
        val DESCRIPTION: (Mem, Context) -> String = { mem, _ -> mem.string("854zYzvaR5SC0MUUtQFN5g", "") }

        /** The rating value, e.g. "7.5"; empty when there is no positive rating. */
        val RATING: (Mem, Context) -> String = { mem, _ -> rating(mem, false) }

        /** How long ago the item came (its timestamp), or its year when it has no timestamp. */
        val FROM_NOW: (Mem, Context) -> String = { mem, context ->
            val timestamp = mem.asLong("timestamp")
            if (timestamp == 0L) Helpers.year(mem) else Helpers.fromNow(context, timestamp)
        }

        /**
         * The premiere date is read as a string field and passed to fromNow as it is.
         */
        val FROM_NOW_PREMIERE_DATE: (Mem, Context) -> String = { mem, context ->
            Helpers.fromNow(context, mem.string("wpokcQiMQPG0C3JPiFTCQg"))
        }

        /**
         * Empty when the item has no release date.
         */
        val FROM_NOW_RELEASE_DATE: (Mem, Context) -> String = { mem, context ->
            val release = Helpers.release(mem)
            if (release == null) "" else Helpers.fromNow(context, release.timeInMillis)
        }

        /** When the recommendation was made. */
        val FROM_NOW_RECOMMENDED_DATE: (Mem, Context) -> String = { mem, context ->
            Helpers.fromNow(context, mem.json().path(C.RECOMMENDED).path("ti").asLong(0))
        }

        /** The rating with its source's name, e.g. "IMDb: 7.5". */
        fun ratingFull(mem: Mem): String = rating(mem, true)

        private fun rating(mem: Mem, addName: Boolean): String {
            // Any failure, such as a rating text that is not a number, ends in the empty string
            // below.
            try {
                Json.unserialize(mem.json().path(C.RATING).asText(null))?.let { rate ->
                    val nRate = rate.path("rating").asText("0").toFloat()
                    if (nRate > 0) {
                        val name = if (addName) C.name(rate.path("source").asText(""), "") else ""
                        // Rounds to one decimal: 7.46 becomes 74.6, rounds to 75 and prints as
                        // 7.5. With addName, and when C.name gives a non-empty name for the
                        // source, that name and a colon come first.
                        return (if (name.isNotEmpty()) "$name: " else "") + ((nRate * 10).roundToInt() / 10f)
                    }
                }
            } catch (ignore: Exception) {
            }
            return ""
        }
    }
}
