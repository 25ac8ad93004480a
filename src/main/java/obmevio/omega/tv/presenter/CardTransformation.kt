package obmevio.omega.tv.presenter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.MessageDigest

class CardTransformation(private val foldedColor: Int,
                         private val backgroundColor: Int)
    : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, width: Int, height: Int): Bitmap {
        var transformed = toTransform
        // First, make sure that our bitmap size is right
        if (transformed.width != width || transformed.height != height) {
            // Scaling first means all later drawing uses the requested width and height.
            transformed = Bitmap.createScaledBitmap(transformed, width, height, true)
        }
        // If no folding is required, then do nothing
        if (foldedColor == Color.BLACK) return transformed

        // Place the card here
        val path = Path()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Draws straight onto the bitmap being returned, so the outline and corner become part of
        // the cached image.
        val canvas = Canvas(transformed)

        if (foldedColor == Color.BLACK) {

            // This card does not have corners; just draw a rectangle

            path.reset()
            path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            paint.color = 0xFF272727.toInt()
            paint.style = Paint.Style.STROKE
            canvas.drawPath(path, paint)

        } else {

            // This card has a corner

            // Draw the outline first
            path.reset()
            // The fold takes the top-right corner from 85% of the width down to 8% of the height.
            // For a 480x270 card that is x=408 and y=21.6.
            path.moveTo((width * 0.85f), 0f)
            path.lineTo(0f, 0f)
            path.lineTo(0f, height.toFloat())
            path.lineTo(width.toFloat(), height.toFloat())
            path.lineTo(width.toFloat(), height * 0.08f)
            path.lineTo((width * 0.85f), 0f)

            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            canvas.drawPath(path, paint)

            // Draw the triangle
            path.reset()
            path.moveTo((width * 0.85f), 0f)
            path.lineTo(width.toFloat(), 0f)
            path.lineTo(width.toFloat(), height * 0.08f)
            path.lineTo((width * 0.85f), 0f)

            paint.color = backgroundColor
            paint.style = Paint.Style.FILL
            canvas.drawPath(path, paint)

            // Draw the folded corner
            path.reset()
            path.moveTo((width * 0.85f), 0f)
            // The fold's tip sits at 90% width and 10% height, just inside the cut line, which
            // makes it look turned over.
            path.lineTo(width * 0.90f, height * 0.1f)
            path.lineTo(width.toFloat(), height * 0.08f)
            path.lineTo((width * 0.85f), 0f)
            paint.color = foldedColor
            canvas.drawPath(path, paint)
        }

        return transformed
    }

    /**
     * Instances with the same colors are equal, and the hash code and disk cache key hold the
     * colors, so Glide shares cached results only between instances with the same colors.
     */
    override fun equals(other: Any?): Boolean =
        other is CardTransformation && other.foldedColor == foldedColor && other.backgroundColor == backgroundColor

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        messageDigest.update(ByteBuffer.allocate(8).putInt(foldedColor).putInt(backgroundColor).array())
    }

    override fun hashCode(): Int = (1026826553 * 31 + foldedColor) * 31 + backgroundColor

    companion object {
        private const val ID = "obmevio.omega.tv.presenter.CardTransformation"
        private val ID_BYTES = ID.toByteArray(Charset.forName("UTF-8"))
    }
}
