/*
 * Recomputes the fragment's crafts data, then invalidates its view and requests layout on the view
 * and its parent so a changed size is picked up.
 */
package obmevio.omega.pages.details

import obmevio.omega.functions.Consumer
import obmevio.omega.utils.WeakRef

internal class RelationsConsumer(private val ref: WeakRef<DetailsFragment>) : Consumer<Void?> {

  override fun accept(v: Void?) {
    ref.get()?.let { fragment ->
      fragment.crafts.recalculate()
      fragment.craftsView.invalidate()
      fragment.craftsView.requestLayout()
      fragment.craftsView.parent.requestLayout()
    }
  }
}
