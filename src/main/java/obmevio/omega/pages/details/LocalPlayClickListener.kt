package obmevio.omega.pages.details

import android.view.View
import kotlin.reflect.KProperty
import obmevio.omega.utils.WeakRef

/**
 * Starts the showtime search on the fragment's model.
 */
internal class LocalPlayClickListener(private val ref: WeakRef, private val metadata: KProperty<*>) : View.OnClickListener {
  override fun onClick(v: View?) {
    ref.getValue<DetailsFragment>(null, metadata)?.model?.searchForShowtimes()
  }
}
