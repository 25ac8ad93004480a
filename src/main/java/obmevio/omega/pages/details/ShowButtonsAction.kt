/*
 * Invokes the fragment's showButtons, if the fragment still exists.
 */
package obmevio.omega.pages.details

import obmevio.omega.utils.WeakRef

internal class ShowButtonsAction(private val ref: WeakRef<DetailsFragment>) : Function0<Unit> {

  override fun invoke() {
    ref.get()?.showButtons()
  }
}
