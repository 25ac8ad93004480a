/*
 * Holds one channel's name, description, app-link URI and logo drawable.
 */
package obmevio.omega.tv

import android.net.Uri
import androidx.annotation.DrawableRes

class Subscription(val name: String, val description: String, val appLinkIntentUri: Uri, @param:DrawableRes val channelLogo: Int) {

}
