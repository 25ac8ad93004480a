package obmevio.omega.pages.details

import kotlin.reflect.KProperty
import obmevio.omega.functions.Consumer
import obmevio.omega.utils.WeakRef

/**
 * Refreshes the contacts adapter once streaming ends; skipped if the fragment is gone.
 */
internal class PerceptionFacesConsumer(private val ref: WeakRef, private val metadata: KProperty<*>) : Consumer<Void?> {
  override fun accept(v: Void?) {
    ref.getValue<DetailsFragment>(null, metadata)?.contacts?.notifyDataSetChanged()
  }
}
