/*
 * Poster row that also shows the generated QR image. bind loads the item's low- and
 * high-resolution poster through Fresco and subscribes this holder to PostersViewModel.qrcode.
 * Attach and detach add and remove that subscription as the row enters and leaves the window. Each
 * non-null URL posted to qrcode is loaded into the qrcode ImageView, and null leaves the current
 * image.
 */
package obmevio.omega.pages.details

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import obmevio.common.R
import obmevio.omega.widget.PosterView

class QRCodeViewHolder(view: View) : PosterViewHolder(view),
    Observer<String> {

    private val posterView: PosterView? = view.findViewById(R.id.poster);

    private val qrcodeView: ImageView? = view.findViewById(R.id.qrcode);

    override fun bind(model: PostersViewModel, to: Item?) {
        (to as Item.QRCode?)?.let { item ->
            posterView?.apply {
                aspectRatio = 0.7f
                controller = Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(ImageRequest.fromUri(item.lowRes))
                    .setImageRequest(ImageRequest.fromUri(item.hiRes))
                    .setOldController(posterView.controller)
                    .build();
            }
            // observeForever ignores lifecycles, so only the removal in onViewDetachedFromWindow
            // stops updates to this holder.
            model.qrcode.observeForever(this)
        }
    }

    override fun onViewAttachedToWindow(model: PostersViewModel) {
        model.qrcode.observeForever(this)
    }

    override fun onViewDetachedFromWindow(model: PostersViewModel) {
        model.qrcode.removeObserver(this)
    }

    override fun onChanged(s: String?) {
        s?.let { url ->
            qrcodeView?.apply {
                setImageURI(Uri.parse(url))
            }
        }
    }

}
