package obmevio.omega.pages.details

import kotlin.reflect.KProperty
import obmevio.omega.utils.WeakRef

/**
 * Passes to the fragment's showButtons when the fragment is still alive.
 */
internal class ShowButtonsAction(private val ref: WeakRef,
    private val metadata: KProperty<*>) : Function0<Unit> {

  override fun invoke() {
    ref.getValue<DetailsFragment>(null, metadata)?.showButtons()
  }
}
