package obmevio.omega.pages.details

import android.net.Uri
import androidx.lifecycle.Observer
import kotlin.reflect.KProperty
import obmevio.omega.utils.WeakRef
import obmevio.omega.utils.gone

/**
 * Shows the QR code image, or hides the view when the value is null.
 */
internal class QrcodeObserver(private val ref: WeakRef, private val metadata: KProperty<*>) : Observer<String> {
  override fun onChanged(uri: String?) {
    if (uri != null) {
      ref.getValue<DetailsFragment>(null, metadata)?.qrcode?.setImageURI(Uri.parse(uri))
    } else {
      gone(ref.getValue<DetailsFragment>(null, metadata)?.qrcode)
    }
  }
}
