package obmevio.omega.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet

import com.facebook.drawee.view.SimpleDraweeView

/**
 * A card poster (Fresco drawee view) that shows the caller's perception of the item as a coloured
 * folded top-right corner; foldConner() folds the corner even when there is no perception.
 */
open class Card @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SimpleDraweeView(context, attrs, defStyleAttr) {

    private var perception: String? = null
    private var folded = false

    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val foldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = FOLD_COLOR }
    /**
     * One path is reused so onDraw allocates nothing.
     */
    private val path = Path()

    /**
     * Shows the given perception id (null clears it) and unfolds a corner folded for an earlier item.
     */
    fun perception(perception: String?) {
        this.perception = perception
        // A new perception also drops any fold made for an earlier item.
        folded = false
        invalidate()
    }

    /**
     * Folds the corner; it stays folded until the next perception() call.
     */
    fun foldConner() {
        folded = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = perception
        // Without a perception or a fold, only the image is drawn.
        if (p == null && !folded) return
        val w = width.toFloat()
        // The corner is 22% of the shorter side; a 200 × 300 card gets a 44 px corner.
        val size = Math.min(width, height) * 0.22f
        // Before layout, width or height is 0, and nothing is drawn.
        if (size <= 0f) return
        // the coloured triangle the folded corner uncovers
        cornerPaint.color = if (p != null) color(p) else Color.LTGRAY
        // This triangle sits in the top-right corner, with its right angle at the card's corner.
        path.reset()
        path.moveTo(w - size, 0f)
        path.lineTo(w, 0f)
        path.lineTo(w, size)
        path.close()
        canvas.drawPath(path, cornerPaint)
        // the back of the folded flap
        path.reset()
        // The flap is the mirror triangle on the other side of the same diagonal, with its right
        // angle pointing inward.
        path.moveTo(w - size, 0f)
        path.lineTo(w, size)
        path.lineTo(w - size, size)
        path.close()
        canvas.drawPath(path, foldPaint)
    }

    companion object {
        private val FOLD_COLOR = Color.rgb(0xE0, 0xE0, 0xE0)

        /**
         * One colour per perception: ratings from red (boring) to gold (genius), wishes in blues,
         * seen in gray, anything else white.
         */
        fun color(perception: String): Int = when (perception) {
            "ZsHel_uxQJif4-kYZSOPtg" -> Color.rgb(0xFF, 0xC1, 0x07) // genius
            "vvJ-DtlPQQmqNAOpianc2g" -> Color.rgb(0x2E, 0x7D, 0x32) // excellent
            "lbZqTtXhSYiczHmQvK_a1g" -> Color.rgb(0x66, 0xBB, 0x6A) // good
            "iyALdKwoQ2-GimDhqCLhFA" -> Color.rgb(0xC0, 0xCA, 0x33) // good minus
            "PHVDXVtRR-an1gR6h4qxMQ" -> Color.rgb(0xFF, 0x98, 0x00) // average
            "0BjJ-5vLRwiD72TCPMlPvQ" -> Color.rgb(0xE5, 0x39, 0x35) // boring
            "nGyFh_IiQlqEGHtm_Z-88Q" -> Color.rgb(0x0D, 0x47, 0xA1) // wish plus
            "fWXaAzeYSUKsO1BAy9Vzlg" -> Color.rgb(0x42, 0xA5, 0xF5) // wish
            "YG2-M-QURmeybNoqjq0PBw" -> Color.rgb(0x90, 0xCA, 0xF9) // wish minus
            "iW4SqyzyTUijt6ielN55ow" -> Color.rgb(0x75, 0x75, 0x75) // seen
            else -> Color.WHITE
        }
    }
}
