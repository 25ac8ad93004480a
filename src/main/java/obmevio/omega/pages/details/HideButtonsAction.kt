package obmevio.omega.pages.details

import android.view.View
import kotlin.reflect.KProperty
import obmevio.omega.utils.WeakRef

/**
 * Scrolls to the top and hides the action buttons. INVISIBLE keeps their space so the layout does
 * not shift.
 */
internal class HideButtonsAction(private val ref: WeakRef,
    private val metadata: KProperty<*>) : kotlin.jvm.functions.Function0<Unit> {

  override fun invoke() {
    ref.getValue<DetailsFragment>(null, metadata)?.let { fragment ->
      fragment.scroll.smoothScrollTo(0, 0)
      fragment.btnWatchTrailer?.visibility = View.INVISIBLE
      fragment.btnLocalPlay?.visibility = View.INVISIBLE
      fragment.btnWatchMovie?.visibility = View.INVISIBLE
      fragment.btnWorks?.visibility = View.INVISIBLE
    }
  }
}
