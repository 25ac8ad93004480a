/*
 * Scrolls the fragment back to its top and hides its four action buttons, if the fragment is still
 * reachable.
 */
package obmevio.omega.pages.details

import android.view.View
import obmevio.omega.utils.WeakRef

internal class HideButtonsAction(private val ref: WeakRef<DetailsFragment>) : Function0<Unit> {

  override fun invoke() {
    ref.get()?.let { fragment ->
      fragment.scroll.smoothScrollTo(0, 0)
      // INVISIBLE rather than GONE keeps each button's space in the layout.
      fragment.btnWatchTrailer?.visibility = View.INVISIBLE
      fragment.btnLocalPlay?.visibility = View.INVISIBLE
      fragment.btnWatchMovie?.visibility = View.INVISIBLE
      fragment.btnWorks?.visibility = View.INVISIBLE
    }
  }
}
