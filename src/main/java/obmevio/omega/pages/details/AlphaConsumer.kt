/*
 * Takes alpha values and writes them to the fragment's model as the current alpha and a button
 * alpha, skipping some updates while the model's current alpha is 255.
 */
package obmevio.omega.pages.details

import obmevio.omega.UI
import obmevio.omega.functions.Consumer
import obmevio.omega.utils.WeakRef

internal class AlphaConsumer(private val ref: WeakRef<DetailsFragment>) : Consumer<Int> {

  override fun accept(alpha: Int) {
    ref.get()?.let { fragment ->
      val lastButtonAlpha = fragment.model.currentAlpha.value ?: 0
      // While the model holds 255, a value that comes after a 255 or rises above the last one is
      // only stored in lastAlpha; the model changes once alpha falls.
      if (lastButtonAlpha == 255) {
        if (fragment.lastAlpha == 255) {
          fragment.lastAlpha = alpha
          return
        } else if (fragment.lastAlpha < alpha) {
          fragment.lastAlpha = alpha
          return
        }
      }

      fragment.lastAlpha = alpha
      fragment.model.currentAlpha.value = alpha
      fragment.model.btnAlpha.value = if (UI.isTablet()) {
        255
      } else {
        // Phones get a floor of 125: alpha 0 gives 125, alpha 200 gives 255.
        Math.min(alpha + 125, 255)
      }
    }
  }
}
