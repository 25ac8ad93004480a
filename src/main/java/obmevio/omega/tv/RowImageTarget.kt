/*
 * Glide target that sets the loaded drawable as the image of a details overview row, requesting
 * the override size given to CustomTarget.
 */
package obmevio.omega.tv

import android.graphics.drawable.Drawable
import androidx.leanback.widget.DetailsOverviewRow
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class RowImageTarget(
    private val row: DetailsOverviewRow,
    private val width: Int,
    private val height: Int,
    overrideWidth: Int, overrideHeight: Int)
    : CustomTarget<Drawable>(overrideWidth, overrideHeight) {

    /**
     * Clearing the request leaves the row's current drawable in place.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        row.setImageDrawable(resource)
    }
}
