/*
 * Binds a plain poster row by casting the item to Item.Poster and loading it into the PosterView
 * through a Fresco controller. The controller shows the low-resolution URI first and then the
 * high-resolution one. A row without a poster view is left untouched.
 */
package obmevio.omega.pages.details

import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import obmevio.common.R
import obmevio.omega.widget.PosterView

open class PosterViewHolder(
    view: View
) : ItemViewHolder(view) {
    private val posterView: PosterView?

    init {
        posterView = view.findViewById<PosterView>(R.id.poster)
    }

    override fun bind(model: PostersViewModel, to: Item?) {
        to?.let {
            it as Item.Poster
            posterView?.let { poster ->
                poster.aspectRatio = 0.7f
                val draweeController = Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(ImageRequest.fromUri(it.lowRes))
                    .setImageRequest(ImageRequest.fromUri(it.hiRes))
                    .setOldController(poster.controller)
                    .build()
                poster.controller = draweeController
            }
        }
    }
}
