/*
 * Sets the GridLayoutManager span count from the space on the layout axis and the requested column
 * width and spacing, starting from two spans. onLayoutChildren measures the inner size, passes it
 * to determineColumns and copies the resulting mNumColumns into spanCount before the normal layout
 * runs. determineColumns also fills mColumnWidth and mHorizontalSpacing according to mStretchMode,
 * but only the column count reaches the layout. Nothing is recomputed when mRequestedColumnWidth
 * is not positive, so the span count stays at two.
 */
package obmevio.omega.infra

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AutoFitGridLayoutManager (
    val context: Context,
    private val mRequestedColumnWidth: Int,
    private val mRequestedHorizontalSpacing: Int,
    private val mRequestedNumColumns: Int = AUTO_FIT): GridLayoutManager(context, DEFAULT_SPAN_COUNT ) {

    /**
     * Starts at DEFAULT_SPAN_COUNT and, after a measured pass, always equals the spanCount just
     * applied.
     */
    private var mNumColumns: Int
    private var mColumnWidth = 0
    private var mHorizontalSpacing = 0
    /**
     * Affects only the width and spacing results of determineColumns, never the column count.
     */
    var mStretchMode = STRETCH_COLUMN_WIDTH
    /**
     * Stays true until a layout pass sees positive space.
     */
    private var columnWidthChanged = true

    companion object {
        private const val DEFAULT_SPAN_COUNT = 2
        const val STRETCH_COLUMN_WIDTH = 2
        const val NO_STRETCH = 0
        const val STRETCH_SPACING = 1
        const val STRETCH_SPACING_UNIFORM = 3
        /**
         * When mRequestedNumColumns is this value, the count is derived from the space instead of
         * being fixed.
         */
        const val AUTO_FIT = -1
    }

    init {
        mNumColumns = DEFAULT_SPAN_COUNT
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {

        // Runs once the space is known: columnWidthChanged is never set back to true here, so a
        // later size change keeps that span count. A pass before measuring (zero space) is not counted.
        if (columnWidthChanged && mRequestedColumnWidth > 0) {
            // Inner size without padding: a vertical grid 1080 wide with 20 padding on each side
            // gives 1040.
            val totalSpace: Int =
                if (orientation == RecyclerView.VERTICAL) {
                    (width - paddingRight) - paddingLeft
                } else {
                    (height - paddingTop) - paddingBottom
                }
            determineColumns(totalSpace)
            spanCount = mNumColumns
            columnWidthChanged = totalSpace <= 0
        }
        super.onLayoutChildren(recycler, state)
    }

    // Returns true when the requested columns don't fit into the available space.
    private fun determineColumns(availableSpace: Int): Boolean {
        var reqHorizontalSpacing = mRequestedHorizontalSpacing
        var bReqTooBig = false
        val stretchMode: Int = mStretchMode
        val requestedColumnWidth: Int = mRequestedColumnWidth
        val requestedNumColumns: Int = mRequestedNumColumns
        // Adding one spacing to the space accounts for n columns having only n-1 gaps, and integer
        // division floors; 1000 space, 300 width and 20 spacing give 1020 / 320 = 3 columns.
        mNumColumns = if (requestedNumColumns == AUTO_FIT) {
            if (requestedColumnWidth > 0) {
                (availableSpace + reqHorizontalSpacing) / (requestedColumnWidth + reqHorizontalSpacing)
            } else {
                DEFAULT_SPAN_COUNT
            }
        } else {
            requestedNumColumns
        }
        // The count can reach zero or below when the space is narrower than one column or a fixed
        // count is not positive; at least one column is always kept.
        if (mNumColumns <= 0) {
            mNumColumns = 1
        }
        when (stretchMode) {
            // The leftover width is never computed here, so the method returns false in this mode.
            NO_STRETCH -> {
                mColumnWidth = requestedColumnWidth
                mHorizontalSpacing = reqHorizontalSpacing
            }
            else -> {

                // Continuing the example, 3 * 300 + 2 * 20 = 940, so 60 is left over; a negative
                // leftover shrinks the width or spacing below the request.
                val gridTotalWidth = mNumColumns * requestedColumnWidth + (mNumColumns - 1) * reqHorizontalSpacing
                val leftOverWidth = availableSpace - gridTotalWidth
                if (leftOverWidth < 0) {
                    bReqTooBig = true
                }

                // Compute appropriate value based on stretch mode.
                when (stretchMode) {
                    STRETCH_COLUMN_WIDTH -> {
                        val numFreeSpaces = mNumColumns
                        val extraWidthToDistribute = leftOverWidth
                        // The leftover is split over the columns with integer division, dropping
                        // any remainder: 60 / 3 = 20 gives 320-wide columns.
                        val columnWidthAdjustment = extraWidthToDistribute / numFreeSpaces

                        mColumnWidth = requestedColumnWidth + columnWidthAdjustment
                        mHorizontalSpacing = reqHorizontalSpacing
                    }
                    STRETCH_SPACING -> {
                        mColumnWidth = requestedColumnWidth
                        if (mNumColumns > 1) {
                            // Only the gaps between columns grow: 60 / 2 = 30 gives a spacing of
                            // 50. With a single column the whole leftover goes into the spacing.
                            val numFreeSpaces = mNumColumns - 1
                            val extraWidthToDistribute = leftOverWidth
                            val spacingAdjustment = extraWidthToDistribute / numFreeSpaces

                            mHorizontalSpacing = reqHorizontalSpacing + spacingAdjustment
                        } else {
                            mHorizontalSpacing = reqHorizontalSpacing + leftOverWidth
                        }
                    }
                    STRETCH_SPACING_UNIFORM -> {
                        mColumnWidth = requestedColumnWidth
                        if (mNumColumns > 1) {
                            // Counts the gaps at both outer edges too, so n + 1 gaps: 60 / 4 = 15
                            // gives a spacing of 35.
                            val numFreeSpaces = mNumColumns + 1
                            val extraWidthToDistribute = leftOverWidth
                            val spacingAdjustment = extraWidthToDistribute / numFreeSpaces

                            mHorizontalSpacing = reqHorizontalSpacing + spacingAdjustment
                        } else {
                            mHorizontalSpacing = reqHorizontalSpacing + leftOverWidth
                        }
                    }
                }
            }
        }

        return bReqTooBig
    }
}
