/*
 * Tells the fragment's contacts adapter that its data changed; nothing happens once the fragment
 * is gone.
 */
package obmevio.omega.pages.details

import obmevio.omega.functions.Consumer
import obmevio.omega.utils.WeakRef

internal class PerceptionFacesConsumer(private val ref: WeakRef<DetailsFragment>) : Consumer<Void?> {
  override fun accept(v: Void?) {
    ref.get()?.contacts?.notifyDataSetChanged()
  }
}
