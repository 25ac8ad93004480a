/*
 * Shows a details description panel: it inflates a layout, lets a subclass fill its text views in
 * onBindDescription, then hides views whose text is empty and sets line spacing on the title and
 * body. The ViewHolder also fills up to four single-row horizontal grids (directors,
 * screenwriters, perceptions, questions) from MyListRow adapters whose items are shown by
 * TagPresenter. Each item gets a FocusSearcher that sends up and down focus to the first visible
 * neighbouring grid. A pre-draw listener shortens the title one line at a time and picks the
 * body's line limit, cancelling draws until the layout stops changing. It is added on attach and
 * on each title layout, and removed on detach or once the layout settles.
 */
package obmevio.omega.tv.presenter

import android.graphics.Paint
import android.graphics.drawable.ScaleDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.FocusHighlightHelper
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.SinglePresenterSelector
import obmevio.omega.R
import obmevio.omega.tv.MyListRow

/**
 * Subclasses supply only onBindDescription; all visibility, spacing and line-limit handling
 * happens here after that call.
 */
abstract class DetailsVideoItemPresenter : Presenter() {
    /**
     * Looks up every child view and reads every dimension once at construction, so binds only set
     * text, adapters and visibility.
     */
    class ViewHolder constructor(view: View) : Presenter.ViewHolder(view) {

        val title = view.findViewById<TextView>(R.id.lb_details_description_title)
        val subtitle = view.findViewById<TextView>(R.id.lb_details_description_subtitle)
        val info1 = view.findViewById<TextView>(R.id.lb_details_description_info1)
        val info2 = view.findViewById<TextView>(R.id.lb_details_description_info2)
        val note = view.findViewById<TextView>(R.id.lb_details_description_note)
        val body = view.findViewById<TextView>(R.id.lb_details_description_body)

        private val directorsBackground = view.findViewById<View>(R.id.details_director_background)
        private val directorsLabel = view.findViewById<TextView>(R.id.text_director_name)
        val directors = view.findViewById<HorizontalGridView>(R.id.lb_details_description_directors)

        private val screenwritersBackground = view.findViewById<View>(R.id.details_screenwriters_background)
        private val screenwritersLabel = view.findViewById<TextView>(R.id.text_screenwriters_name)
        val screenwriters = view.findViewById<HorizontalGridView>(R.id.lb_details_description_screenwriters)

        private val perceptionsBackground = view.findViewById<View>(R.id.details_perceptions_background)
        private val perceptions = view.findViewById<HorizontalGridView>(R.id.lb_details_description_perceptions)

        val questions = view.findViewById<HorizontalGridView>(R.id.lb_details_description_questions)


        /**
         * Non-null exactly while a listener is registered, which lets addPreDrawListener avoid
         * registering twice.
         */
        private var mPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null

        /**
         * The title baseline dimension plus the font ascent, which is negative, so the first
         * baseline lands at that dimension; e.g. baseline 40px and ascent -30 give a 10px top
         * margin.
         */
        val mTitleMargin: Int
        private val mUnderTitleBaselineMargin: Int
        private val mUnderSubtitleBaselineMargin: Int
        val mTitleLineSpacing: Int
        val mBodyLineSpacing: Int
        private val mBodyMaxLines: Int
        private val mBodyMinLines: Int
        /**
         * The layout's own title line limit, kept so each bind can undo any lowering the pre-draw
         * listener made for an earlier item.
         */
        val mTitleMaxLines: Int

        private val mTitleFontMetricsInt: Paint.FontMetricsInt
        private val mSubtitleFontMetricsInt: Paint.FontMetricsInt
        /**
         * Sizes the significance icon to the height of info1's text.
         */
        private val mInfoFontMetricsInt: Paint.FontMetricsInt
        private val mBodyFontMetricsInt: Paint.FontMetricsInt

        /**
         * Does nothing if a listener is already registered.
         */
        internal fun addPreDrawListener() {
            if (null != mPreDrawListener) {
                return
            }
            // Returning false cancels the current draw so the new maxLines is laid out and checked
            // again on the next pass; only when neither adjustment is needed does it unregister
            // and let drawing go ahead.
            mPreDrawListener = ViewTreeObserver.OnPreDrawListener {
                // If subtitle is visible but starts below the bottom of the view, remove a line from title
                if (View.VISIBLE == subtitle.visibility && subtitle.top > view.height && title.lineCount > 1) {
                    // Remove line from title
                    title.maxLines = title.lineCount - 1
                    // e.g. a 3-line title whose subtitle starts below the view gets maxLines 2,
                    // and the next pass may cut it to 1.
                    return@OnPreDrawListener false
                }

                // Set body max lines based on whether title has more than one line
                val numMaxLines = if (title.lineCount > 1) mBodyMinLines else mBodyMaxLines
                // With a 2-line title the body gets mBodyMinLines, with a 1-line title
                // mBodyMaxLines; a change forces one more pass.
                if (body.maxLines != numMaxLines) {
                    body.maxLines = numMaxLines
                    return@OnPreDrawListener false
                }

                // After this the check runs again only when the title is laid out again or the
                // view is reattached.
                removePreDrawListener()

                true
            }

            view.viewTreeObserver.addOnPreDrawListener(mPreDrawListener)
        }

        /**
         * Does nothing when no listener is registered.
         */
        internal fun removePreDrawListener() {
            if (null != mPreDrawListener) {
                view.viewTreeObserver.removeOnPreDrawListener(mPreDrawListener)
                mPreDrawListener = null
            }
        }

        /**
         * Builds a throwaway Paint with the view's text size and typeface so metrics can be read
         * without drawing.
         */
        private fun getFontMetricsInt(textView: TextView): Paint.FontMetricsInt {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = textView.textSize
            paint.typeface = textView.typeface
            return paint.fontMetricsInt
        }

        /**
         * Shared by the directors and screenwriters grids; `up` and `down` list the grids to try
         * for focus, in order of preference.
         */
        private fun update(row : MyListRow?,
                           background : View,
                           label: TextView,
                           gridView : HorizontalGridView,
                           up : List<View>,
                           down : List<View>)
        {
            // A missing or empty row hides both the grid and its labelled background.
            if (row == null || row.adapter.size() == 0) {
                background.visibility = View.GONE
                gridView.visibility = View.GONE
                return
            }
            val adapter: ObjectAdapter = row.adapter
            // An unchanged row that gridView still shows is skipped.
            val currentAdapter = gridView.adapter
            // The visibility check means a grid hidden by an earlier empty row is rebuilt even if
            // the adapter matches.
            if (gridView.visibility == View.VISIBLE && (currentAdapter is MyItemBridgeAdapter) && currentAdapter.adapter == adapter) {
                return
            }

            // Sets the focus targets on the row's items.
            updateFocusSearcher(adapter, up, down)

            val bridgeAdapter = MyItemBridgeAdapter(
                    row.adapter,
                    SinglePresenterSelector(TagPresenter()))
            // Zoom index 0 and no dimmer for focused items.
            FocusHighlightHelper.setupBrowseItemFocusHighlight(bridgeAdapter, 0, false)

            background.visibility = View.VISIBLE
            gridView.visibility = View.VISIBLE

            // e.g. a header named "Director" gives the label "Director: ".
            label.text = row.headerItem.name + ": "

            gridView.adapter = bridgeAdapter
            // A single row that wraps its items' height, spaced by margin_medium.
            gridView.setNumRows(1)
            gridView.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            gridView.setItemSpacing(gridView.resources.getDimensionPixelSize(R.dimen.margin_medium))
        }

        fun setDirectors(
                row : MyListRow?,
        ) {
            // Top grid: nothing above, so up focus is left to the default search.
            update(row, directorsBackground, directorsLabel, directors, listOf(), listOf(screenwriters, perceptions, questions))
        }

        fun setScreenwriters(
                row : MyListRow?,
        ) {
            // Up goes to directors if visible; down tries perceptions, then questions.
            update(row, screenwritersBackground, screenwritersLabel, screenwriters, listOf(directors), listOf(perceptions, questions))
        }

        fun setSignificance(
                sig : String?,
        ) {
            // Only "1" to "5" map to an icon; null or any other value clears info1's icon.
            val iconres = when(sig ?: "") {
                "1" -> R.drawable.ic_movie_roll_1
                "2" -> R.drawable.ic_movie_roll_2
                "3" -> R.drawable.ic_movie_roll_3
                "4" -> R.drawable.ic_movie_roll_4
                "5" -> R.drawable.ic_movie_roll_5
                else -> 0
            }
            if (iconres == 0) {
                info1.setCompoundDrawables(null, null, null, null)
                return
            }

            val icon = ContextCompat.getDrawable(view.context, iconres)
            // The icon is a square as tall as the text; e.g. ascent -24 and descent 6 give 30px.
            val size = mInfoFontMetricsInt.let { it.descent - it.ascent }
            // wrapper.drawable returns the icon itself, so its bounds are set directly;
            // setCompoundDrawables uses existing bounds rather than intrinsic size.
            val wrapper = ScaleDrawable(icon, 0, 1f, 1f)
            val scaled = wrapper.drawable
            // If the drawable cannot be loaded, info1 keeps whatever icon it had.
            if (scaled != null) {
                scaled.setBounds(0, 0, size, size)
                info1.setCompoundDrawables(scaled, null, null, null)
            }
        }

        /**
         * Same steps as update but with no label; up tries screenwriters then directors, down goes
         * to questions.
         */
        fun setPerceptions(
                row : MyListRow?,
        ) {
            if (row == null || row.adapter.size() == 0) {
                perceptionsBackground.visibility = View.GONE
                perceptions.visibility = View.GONE
                return
            }
            val adapter: ObjectAdapter = row.adapter
            val currentAdapter = perceptions.adapter
            if (perceptions.visibility == View.VISIBLE && (currentAdapter is MyItemBridgeAdapter) && currentAdapter.adapter == adapter) {
                return
            }

            updateFocusSearcher(adapter, listOf(screenwriters, directors), listOf(questions))

            val bridgeAdapter = MyItemBridgeAdapter(
                    row.adapter,
                    SinglePresenterSelector(TagPresenter()))
            FocusHighlightHelper.setupBrowseItemFocusHighlight(bridgeAdapter, 0, false)

            perceptionsBackground.visibility = View.VISIBLE
            perceptions.visibility = View.VISIBLE

            perceptions.adapter = bridgeAdapter
            perceptions.setNumRows(1)
            perceptions.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            perceptions.setItemSpacing(perceptions.resources.getDimensionPixelSize(R.dimen.margin_medium))
        }

        fun setQuestions(
                row : MyListRow?,
        ) {
            // Unlike the other grids, questions has no background view, so only the grid is
            // hidden.
            if (row == null || row.adapter.size() == 0) {
                questions.visibility = View.GONE
                return
            }
            val adapter: ObjectAdapter = row.adapter
            val currentAdapter = questions.adapter
            if (questions.visibility == View.VISIBLE && (currentAdapter is MyItemBridgeAdapter) && currentAdapter.adapter == adapter) {
                return
            }

            // Bottom grid: nothing below, and up tries perceptions, screenwriters, then directors.
            updateFocusSearcher(adapter, listOf(perceptions, screenwriters, directors), listOf())

            val bridgeAdapter = MyItemBridgeAdapter(
                    row.adapter,
                    SinglePresenterSelector(TagPresenter()))
            FocusHighlightHelper.setupBrowseItemFocusHighlight(bridgeAdapter, 0, false)

            questions.visibility = View.VISIBLE

            questions.adapter = bridgeAdapter
            questions.setNumRows(1)
            questions.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            questions.setItemSpacing(perceptions.resources.getDimensionPixelSize(R.dimen.margin_medium))
        }

        /**
         * One searcher is shared by every item of the adapter, and visibility is checked when
         * focus moves, not here, so grids shown or hidden later are still honoured. Left, right,
         * or no visible target returns null. Items of any other type get no searcher.
         */
        private fun updateFocusSearcher(adapter: ObjectAdapter, up: List<View>, down: List<View>) {
            val focusSearcher = FocusSearcher { focused, direction ->
                if (direction == View.FOCUS_UP) {
                    up.forEach {
                        if (it.visibility == View.VISIBLE) {
                            return@FocusSearcher it
                        }
                    }
                } else if (direction == View.FOCUS_DOWN) {
                    down.forEach {
                        if (it.visibility == View.VISIBLE) {
                            return@FocusSearcher it
                        }
                    }
                }
                return@FocusSearcher null
            }
            repeat(adapter.size()) {
                val item = adapter.get(it)
                when (item) {
                    is TagItem -> item.focusSearcher = focusSearcher
                    is MemItem -> item.focusSearcher = focusSearcher
                    is ColoredItem -> item.focusSearcher = focusSearcher
                    is TagIconItem -> item.focusSearcher = focusSearcher
                }
            }
        }

        /**
         * Runs after the property lookups above, so title, subtitle, info1 and body are already
         * found.
         */
        init {
            val titleFontMetricsInt = getFontMetricsInt(title)
            // Cache paddings that are relative to 1st and last baselines
            mTitleMargin = (view.resources.getDimensionPixelSize(R.dimen.lb_details_description_title_baseline)
                    + titleFontMetricsInt.ascent)
            mUnderTitleBaselineMargin = view.resources
                    .getDimensionPixelSize(R.dimen.lb_details_description_under_title_baseline_margin)
            mUnderSubtitleBaselineMargin = view.resources
                    .getDimensionPixelSize(R.dimen.lb_details_description_under_subtitle_baseline_margin)
            mTitleLineSpacing = view.resources
                    .getDimensionPixelSize(
                            R
                                    .dimen.lb_details_description_title_line_spacing
                    )
            mBodyLineSpacing = view.resources
                    .getDimensionPixelSize(
                            R
                                    .dimen.lb_details_description_body_line_spacing
                    )
            mBodyMaxLines = view.resources.getInteger(
                    R
                            .integer.lb_details_description_body_max_lines
            )
            mBodyMinLines = view.resources.getInteger(
                    R
                            .integer.lb_details_description_body_min_lines
            )
            // Read before any bind can change it through the pre-draw listener.
            mTitleMaxLines = title.maxLines

            mTitleFontMetricsInt = getFontMetricsInt(title)
            mSubtitleFontMetricsInt = getFontMetricsInt(subtitle)
            mInfoFontMetricsInt = getFontMetricsInt(info1)
            mBodyFontMetricsInt = getFontMetricsInt(body)

            // Re-check title and body line counts whenever the title is laid out
            title.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    addPreDrawListener()
                }
            })
        }
    }

    /**
     * Must set text on the holder's views; whatever is left empty is hidden by onBindViewHolder.
     */
    abstract fun onBindDescription(vh: ViewHolder, item: Any)

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater
                .from(parent.context)
                .inflate(
                        R
                                .layout.tv_presenter_video_item_details_description, parent, false))
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val vh: ViewHolder = viewHolder as ViewHolder
        onBindDescription(vh, item)

        // Title
        if (TextUtils.isEmpty(vh.title.text)) {
            vh.title.visibility = View.GONE
        } else {
            vh.title.visibility = View.VISIBLE
            // The added spacing is the target minus the current line height plus the extra already
            // in it, so each line ends up mTitleLineSpacing tall; e.g. with multiplier 1, height
            // 40 (4 of it extra) and target 48 give 12.
            vh.title.setLineSpacing(
                    vh.mTitleLineSpacing - vh.title.lineHeight + vh.title.lineSpacingExtra,
                    vh.title.lineSpacingMultiplier)
            // Restores the full title limit the pre-draw listener may have lowered for the
            // previous item.
            vh.title.maxLines = vh.mTitleMaxLines
        }
        // Applied even when the title is hidden.
        setTopMargin(vh.title, vh.mTitleMargin)

        // Subtitle
        if (TextUtils.isEmpty(vh.subtitle.text)) {
            vh.subtitle.visibility = View.GONE
        } else {
            vh.subtitle.visibility = View.VISIBLE
        }

        // Info1
        if (TextUtils.isEmpty(vh.info1.text)) {
            vh.info1.visibility = View.GONE
        } else {
            vh.info1.visibility = View.VISIBLE
        }

        // Info2
        if (TextUtils.isEmpty(vh.info2.text)) {
            vh.info2.visibility = View.GONE
        } else {
            vh.info2.visibility = View.VISIBLE
        }

        // Note
        if (TextUtils.isEmpty(vh.note.text)) {
            vh.note.visibility = View.GONE
        } else {
            vh.note.visibility = View.VISIBLE
        }

        // Body
        if (TextUtils.isEmpty(vh.body.text)) {
            vh.body.visibility = View.GONE
        } else {
            vh.body.visibility = View.VISIBLE
            vh.body.setLineSpacing(
                    vh.mBodyLineSpacing - vh.body.lineHeight + vh.body.lineSpacingExtra,
                    vh.body.lineSpacingMultiplier)
        }
    }

    /**
     * Clearing these adapters makes the skip check in update fail, so both grids are rebuilt on
     * the next bind; perceptions and questions keep theirs.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val vh = viewHolder as ViewHolder
        vh.directors.adapter = null
        vh.screenwriters.adapter = null
    }

    /**
     * Registers the check each time the view comes on screen; the nullable holder is forced
     * non-null.
     */
    override fun onViewAttachedToWindow(viewHolder: Presenter.ViewHolder?) {
        (viewHolder as ViewHolder?)!!.addPreDrawListener()
        super.onViewAttachedToWindow(viewHolder)
    }

    override fun onViewDetachedFromWindow(holder: Presenter.ViewHolder) {
        (holder as ViewHolder).removePreDrawListener()
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Assumes the parent gives MarginLayoutParams; reassigning layoutParams requests a new layout.
     */
    private fun setTopMargin(textView: TextView, topMargin: Int) {
        val lp = textView.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = topMargin
        textView.layoutParams = lp
    }
}
