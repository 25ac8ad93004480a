/*
 * Renders the text block and tag rows of a Leanback details screen. A subclass fills the holder's
 * text views in onBindDescription, then onBindViewHolder hides each empty one and applies title
 * and body line spacing and the title's top margin. While the holder's view is attached, a
 * pre-draw listener keeps cancelling draws: it shortens the title until the subtitle fits, then
 * picks a body line limit, and removes itself once nothing changes. The directors, screenwriters,
 * perceptions and questions grids are filled through the holder's setters, which also give the
 * row's items a focus searcher that jumps up or down to the nearest visible grid.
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
 * Subclasses supply only onBindDescription; visibility, spacing and line fitting are handled here.
 */
abstract class DetailsDescriptionPresenter
    : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching to the parent; the Leanback row that owns this presenter adds
        // the view itself.
        val view = inflater.inflate(R.layout.tv_presenter_details_description, parent, false/* attach to root */)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Runs first so the emptiness checks below see the text the subclass has just set.
        onBindDescription(viewHolder as ViewHolder, item)

        if (TextUtils.isEmpty(viewHolder.title.text)) {
            viewHolder.title.visibility = View.GONE
        } else {
            viewHolder.title.visibility = View.VISIBLE
            // TextView.getLineHeight already includes the current extra spacing, so this sets the
            // extra to whatever makes the line height equal mTitleLineSpacing. Example: a font
            // height of 36 with extra 4 gives a lineHeight of 40; with a target of 48 the new
            // extra is 48 - 40 + 4 = 12, and the line height becomes 36 + 12 = 48.
            viewHolder.title.setLineSpacing((viewHolder.mTitleLineSpacing - viewHolder.title.lineHeight) + viewHolder.title.lineSpacingExtra,
                    viewHolder.title.lineSpacingMultiplier)
            // The pre-draw listener may have lowered maxLines for a previous item, so each bind
            // restores the limit read from the layout.
            viewHolder.title.maxLines = viewHolder.mTitleMaxLines
        }
        // Applied even when the title is hidden, so the margin is already right when a later item
        // shows a title.
        setTopMargin(viewHolder.title, viewHolder.mTitleMargin)

        if (TextUtils.isEmpty(viewHolder.subtitle.text)) {
            viewHolder.subtitle.visibility = View.GONE
        } else {
            viewHolder.subtitle.visibility = View.VISIBLE
        }

        if (TextUtils.isEmpty(viewHolder.info1.text)) {
            viewHolder.info1.visibility = View.GONE
        } else {
            viewHolder.info1.visibility = View.VISIBLE
        }

        if (TextUtils.isEmpty(viewHolder.info2.text)) {
            viewHolder.info2.visibility = View.GONE
        } else {
            viewHolder.info2.visibility = View.VISIBLE
        }

        if (TextUtils.isEmpty(viewHolder.note.text)) {
            viewHolder.note.visibility = View.GONE
        } else {
            viewHolder.note.visibility = View.VISIBLE
        }

        if (TextUtils.isEmpty(viewHolder.body.text)) {
            viewHolder.body.visibility = View.GONE
        } else {
            viewHolder.body.visibility = View.VISIBLE
            // Same calculation as for the title, so the body's line height becomes
            // mBodyLineSpacing.
            viewHolder.body.setLineSpacing((viewHolder.mBodyLineSpacing - viewHolder.body.lineHeight) + viewHolder.body.lineSpacingExtra,
                    viewHolder.body.lineSpacingMultiplier)
        }
    }

    // Must set the text of title, subtitle, info1, info2, note and body. Any view left empty is
    // hidden by onBindViewHolder.
    abstract fun onBindDescription(viewHolder: ViewHolder, item: Any)

    // Dropping the grid adapters means the next setDirectors or setScreenwriters call no longer
    // finds its adapter already installed, so it builds a new one.
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        viewHolder as ViewHolder

        viewHolder.directors.adapter = null
        viewHolder.screenwriters.adapter = null
    }

    // The listener is added before the superclass call so the first draw after attaching already
    // runs the fitting pass.
    override fun onViewAttachedToWindow(viewHolder: Presenter.ViewHolder) {
        (viewHolder as ViewHolder).addPreDrawListener()
        super.onViewAttachedToWindow(viewHolder)
    }

    // Removing the listener here stops the view tree from holding a listener for a view that is no
    // longer shown.
    override fun onViewDetachedFromWindow(holder: Presenter.ViewHolder) {
        (holder as ViewHolder).removePreDrawListener()
        super.onViewDetachedFromWindow(holder)
    }

    // Assumes the title's parent gives it MarginLayoutParams; any other type fails the cast.
    private fun setTopMargin(textView: TextView, topMargin: Int) {
        val lp = textView.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = topMargin
        textView.layoutParams = lp
    }

    // All resource values and font metrics are read once when the holder is created, and the
    // fitting and focus logic live here because they need the holder's views.
    class ViewHolder(view: View) : Presenter.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.lb_details_description_title)
        val subtitle: TextView = view.findViewById(R.id.lb_details_description_subtitle)
        val info1: TextView = view.findViewById(R.id.lb_details_description_info1)
        val info2: TextView = view.findViewById(R.id.lb_details_description_info2)
        val note: TextView = view.findViewById(R.id.lb_details_description_note)
        val body: TextView = view.findViewById(R.id.lb_details_description_body)
        private val directorsBackground: View = view.findViewById(R.id.details_director_background)
        private val directorsLabel: TextView = view.findViewById(R.id.text_director_name)
        val directors: HorizontalGridView = view.findViewById(R.id.lb_details_description_directors)
        private val screenwritersBackground: View = view.findViewById(R.id.details_screenwriters_background)
        private val screenwritersLabel: TextView = view.findViewById(R.id.text_screenwriters_name)
        val screenwriters: HorizontalGridView = view.findViewById(R.id.lb_details_description_screenwriters)
        private val perceptionsBackground: View = view.findViewById(R.id.details_perceptions_background)
        private val perceptions: HorizontalGridView = view.findViewById(R.id.lb_details_description_perceptions)
        val questions: HorizontalGridView = view.findViewById(R.id.lb_details_description_questions)
        /**
         * Title baseline distance plus the font ascent. Ascent is negative, so with a baseline
         * dimension of 60 and an ascent of -28 the top margin is 32, which places the first
         * baseline 60px below the top.
         */
        val mTitleMargin: Int
        private val mUnderTitleBaselineMargin: Int
        private val mUnderSubtitleBaselineMargin: Int
        val mTitleLineSpacing: Int
        val mBodyLineSpacing: Int
        private val mBodyMaxLines: Int
        private val mBodyMinLines: Int
        /**
         * Captured from the inflated layout before any fitting, so onBindViewHolder can undo the
         * listener's shrinking.
         */
        val mTitleMaxLines: Int
        /**
         * Non-null only while registered with the view tree observer; add and remove use it as
         * their guard.
         */
        private var mPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null
        private val mTitleFontMetricsInt: Paint.FontMetricsInt
        private val mSubtitleFontMetricsInt: Paint.FontMetricsInt
        private val mInfoFontMetricsInt: Paint.FontMetricsInt
        private val mBodyFontMetricsInt: Paint.FontMetricsInt

        init {
            val titleFontMetricsInt = getFontMetricsInt(title)
            this.mTitleMargin = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_title_baseline) + titleFontMetricsInt.ascent
            this.mUnderTitleBaselineMargin = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_under_title_baseline_margin)
            this.mUnderSubtitleBaselineMargin = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_under_subtitle_baseline_margin)
            this.mTitleLineSpacing = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_title_line_spacing)
            this.mBodyLineSpacing = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_body_line_spacing)
            this.mBodyMaxLines = view.resources.getInteger(R.integer.lb_details_description_body_max_lines)
            this.mBodyMinLines = view.resources.getInteger(R.integer.lb_details_description_body_min_lines)
            this.mTitleMaxLines = this.title.maxLines
            this.mTitleFontMetricsInt = getFontMetricsInt(this.title)
            this.mSubtitleFontMetricsInt = getFontMetricsInt(this.subtitle)
            this.mInfoFontMetricsInt = getFontMetricsInt(this.info1)
            this.mBodyFontMetricsInt = getFontMetricsInt(this.body)

            // Any relayout of the title, for example after new text, registers the fitting
            // listener again, because it removes itself once the layout has settled.
            this.title.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    this@ViewHolder.addPreDrawListener()
                }
            })
        }

        internal fun addPreDrawListener() {
            // Keeps this idempotent: attach and layout-change calls can overlap, and a second
            // registration would run the fitting twice per frame.
            if (this.mPreDrawListener != null) {
                return
            }
            this.mPreDrawListener = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Shrink the title first if the subtitle is pushed out of view, then fit the body lines
                    if (this@ViewHolder.subtitle.visibility == View.VISIBLE && this@ViewHolder.subtitle.top > this@ViewHolder.view.height && this@ViewHolder.title.lineCount > 1) {
                        // Removes one title line per pass and cancels the draw, so the next pass
                        // measures again. Example: a 3-line title with the subtitle's top at 300
                        // in a 250-tall view first drops to 2 lines, then to 1 if the subtitle is
                        // still below the bottom.
                        this@ViewHolder.title.maxLines = this@ViewHolder.title.lineCount - 1
                        return false
                    } else {
                        // A wrapped title leaves less room, so the body gets the smaller
                        // configured line count; a one-line title allows the larger one.
                        val maxLines = if (this@ViewHolder.title.lineCount > 1) this@ViewHolder.mBodyMinLines else this@ViewHolder.mBodyMaxLines
                        if (this@ViewHolder.body.maxLines != maxLines) {
                            this@ViewHolder.body.maxLines = maxLines
                        } else {
                            // Nothing changed this pass, so the layout is final: the listener
                            // removes itself and lets this draw go ahead.
                            this@ViewHolder.removePreDrawListener()
                            return true
                        }
                        // The body limit was just changed, so this frame is skipped and the next
                        // pass checks the result.
                        return false
                    }
                }
            }
            this.view.viewTreeObserver.addOnPreDrawListener(this@ViewHolder.mPreDrawListener)
        }

        internal fun removePreDrawListener() {
            if (this.mPreDrawListener != null) {
                this.view.viewTreeObserver.removeOnPreDrawListener(this.mPreDrawListener)
                this.mPreDrawListener = null
            }
        }

        /**
         * A fresh anti-aliased Paint copies only the view's text size and typeface, so the metrics
         * reflect those two settings and nothing else of the TextView.
         */
        private fun getFontMetricsInt(textView: TextView): Paint.FontMetricsInt {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = textView.textSize
            paint.typeface = textView.typeface
            return paint.fontMetricsInt
        }

        /**
         * Shared by the directors and screenwriters grids. A null row or one with no items hides
         * the background and grid. The up and down lists are searched in order, and the first
         * visible view gets focus.
         */
        private fun update(row: MyListRow?, background: View, label: TextView, grid: HorizontalGridView, up: List<View>, down: List<View>) {
            if (row != null && row.adapter.size() != 0) {
                val adapter = row.adapter
                // Returns early when this adapter is already shown, so a rebind with the same row
                // neither rebuilds the grid nor resets its focus searchers.
                if (grid.visibility == View.VISIBLE && grid.adapter is MyItemBridgeAdapter && (grid.adapter as MyItemBridgeAdapter).adapter == adapter) {
                    return
                }
                updateFocusSearcher(adapter, up, down)
                val bridgeAdapter = MyItemBridgeAdapter(row.adapter, SinglePresenterSelector(TagPresenter()))
                FocusHighlightHelper.setupBrowseItemFocusHighlight(bridgeAdapter, 0, false)
                background.visibility = View.VISIBLE
                grid.visibility = View.VISIBLE
                // The label shows the row header's name followed by a colon and a space, for
                // example "Director: ".
                label.text = row.headerItem.name + ": "
                grid.adapter = bridgeAdapter
                grid.setNumRows(1)
                grid.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                grid.setItemSpacing(grid.resources.getDimensionPixelSize(R.dimen.margin_medium))
            } else {
                background.visibility = View.GONE
                grid.visibility = View.GONE
            }
        }

        fun setDirectors(row: MyListRow?) {
            // Directors are the top grid, so upward moves find no target, and downward moves go to
            // the nearest visible grid below.
            update(row, directorsBackground, directorsLabel, directors, emptyList(), listOf(screenwriters, perceptions, questions))
        }

        fun setScreenwriters(row: MyListRow?) {
            update(row, screenwritersBackground, screenwritersLabel, screenwriters, listOf(directors), listOf(perceptions, questions))
        }

        /**
         * Maps "1" to "5" to the matching icon on the left of info1; a null value is treated like
         * an unknown one.
         */
        fun setSignificance(value: String?) {
            val res = when (value ?: "") {
                "1" -> R.drawable.ic_movie_roll_1
                "2" -> R.drawable.ic_movie_roll_2
                "3" -> R.drawable.ic_movie_roll_3
                "4" -> R.drawable.ic_movie_roll_4
                "5" -> R.drawable.ic_movie_roll_5
                else -> 0
            }
            // A null or unknown value clears any icon already on info1 and returns early.
            if (res == 0) {
                info1.setCompoundDrawables(null, null, null, null)
                return
            }
            val drawable = ContextCompat.getDrawable(this.view.context, res)
            // The icon is a square as tall as info1's text, from descent to ascent. Example: an
            // ascent of -22 and a descent of 6 give 28px.
            val px = mInfoFontMetricsInt.descent - mInfoFontMetricsInt.ascent
            val wrapper = ScaleDrawable(drawable, 0, 1f, 1f)
            val scaled = wrapper.drawable
            if (scaled != null) {
                // setCompoundDrawables uses the drawable's current bounds, so they must be set
                // before the call or the icon would not take the text height.
                scaled.setBounds(0, 0, px, px)
                info1.setCompoundDrawables(scaled, null, null, null)
            }
        }

        /**
         * Works like update but has no label. Upward focus tries screenwriters before directors,
         * so the nearest visible grid wins.
         */
        fun setPerceptions(row: MyListRow?) {
            if (row == null || row.adapter.size() == 0) {
                perceptionsBackground.visibility = View.GONE
                perceptions.visibility = View.GONE
                return
            }
            val adapter = row.adapter
            if (perceptions.visibility == View.VISIBLE && perceptions.adapter is MyItemBridgeAdapter && (perceptions.adapter as MyItemBridgeAdapter).adapter == adapter) {
                return
            }

            updateFocusSearcher(adapter, listOf(screenwriters, directors), listOf(questions))

            val bridgeAdapter = MyItemBridgeAdapter(row.adapter, SinglePresenterSelector(TagPresenter()))
            FocusHighlightHelper.setupBrowseItemFocusHighlight(bridgeAdapter, 0, false)
            perceptionsBackground.visibility = View.VISIBLE
            perceptions.visibility = View.VISIBLE
            perceptions.adapter = bridgeAdapter
            perceptions.setNumRows(1)
            perceptions.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            perceptions.setItemSpacing(perceptions.resources.getDimensionPixelSize(R.dimen.margin_medium))
        }

        /**
         * The questions grid is the lowest one, with no background or label. Upward focus checks
         * the grids above from nearest to farthest, and there is no downward target.
         */
        fun setQuestions(row: MyListRow?) {
            if (row == null || row.adapter.size() == 0) {
                questions.visibility = View.GONE
                return
            }

            val adapter = row.adapter
            if (questions.visibility == View.VISIBLE && questions.adapter is MyItemBridgeAdapter && (questions.adapter as MyItemBridgeAdapter).adapter == adapter) {
                return
            }

            updateFocusSearcher(adapter, listOf(perceptions, screenwriters, directors), emptyList())

            val bridgeAdapter = MyItemBridgeAdapter(row.adapter, SinglePresenterSelector(TagPresenter()))
            FocusHighlightHelper.setupBrowseItemFocusHighlight(bridgeAdapter, 0, false)
            questions.visibility = View.VISIBLE
            questions.adapter = bridgeAdapter
            questions.setNumRows(1)
            questions.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            questions.setItemSpacing(perceptions.resources.getDimensionPixelSize(R.dimen.margin_medium))
        }

        /**
         * A single searcher is shared by every item in the adapter. It checks visibility when
         * focus moves, not when it is set up, so grids hidden or shown later are still handled
         * correctly. Left, right and other directions return null, as does the case where no
         * listed grid is visible.
         */
        private fun updateFocusSearcher(adapter: ObjectAdapter, up: List<View>, down: List<View>) {
            // Moves focus to the first visible row above or below
            val focusSearcher = object : FocusSearcher {
                override fun onFocusSearch(view: View, direction: Int): View? {
                    if (direction == View.FOCUS_UP) {
                        for (v in up) {
                            if (v.visibility == View.VISIBLE) return v
                        }
                    } else if (direction == View.FOCUS_DOWN) {
                        for (v in down) {
                            if (v.visibility == View.VISIBLE) return v
                        }
                    }
                    return null
                }
            }
            // Only items of the four listed types receive the searcher; other items in the adapter
            // are left as they are.
            for (i in 0 until adapter.size()) {
                val item = adapter[i]
                if (item is TagItem) {
                    item.focusSearcher = focusSearcher

                } else if (item is MemItem) {
                    item.focusSearcher = focusSearcher

                } else if (item is ColoredItem) {
                    item.focusSearcher = focusSearcher

                } else if (item is TagIconItem) {
                    item.focusSearcher = focusSearcher
                }
            }
        }
    }
}
