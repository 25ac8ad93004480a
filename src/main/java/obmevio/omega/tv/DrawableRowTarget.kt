/*
 * Glide target that shows a loaded drawable as the image of a DetailsOverviewRow, requesting a
 * size of w by h from Glide.
 */
package obmevio.omega.tv

import android.graphics.drawable.Drawable
import androidx.leanback.widget.DetailsOverviewRow
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class DrawableRowTarget(
    private val row: DetailsOverviewRow,
    private val width: Int,
    private val height: Int,
    w: Int,
    h: Int
) : CustomTarget<Drawable>(w, h) {

    /**
     * Empty body, so the row keeps whatever image it has when Glide clears the load.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
    }

    override fun onResourceReady(
        resource: Drawable,
        transition: Transition<in Drawable>?
    ) {
        row.setImageDrawable(resource)
    }
}
