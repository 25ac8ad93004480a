package obmevio.omega.pages.details

import android.view.View
import kotlin.reflect.KProperty
import obmevio.omega.utils.WeakRef

/**
 * Opens works through the fragment's model.
 */
internal class WorksClickListener(private val ref: WeakRef, private val metadata: KProperty<*>) : View.OnClickListener {
  override fun onClick(v: View?) {
    ref.getValue<DetailsFragment>(null, metadata)?.model?.showWorks()
  }
}
