package obmevio.omega.pages.details

import android.net.Uri
import androidx.lifecycle.Observer
import obmevio.omega.utils.WeakRef
import obmevio.omega.utils.gone
import obmevio.omega.utils.visible

/**
 * Shows the QR code image, or hides the view while the value is null.
 */
internal class QrcodeObserver(private val ref: WeakRef<DetailsFragment>) : Observer<String> {
  override fun onChanged(uri: String?) {
    if (uri != null) {
      visible(ref.get()?.qrcode)?.setImageURI(Uri.parse(uri))
    } else {
      gone(ref.get()?.qrcode)
    }
  }
}
