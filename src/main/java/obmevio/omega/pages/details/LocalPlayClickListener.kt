/*
 * Click handler that asks the fragment's model to search for showtimes, if the fragment still
 * exists.
 */
package obmevio.omega.pages.details

import android.view.View
import obmevio.omega.utils.WeakRef

internal class LocalPlayClickListener(private val ref: WeakRef<DetailsFragment>) : View.OnClickListener {
  override fun onClick(v: View?) {
    ref.get()?.model?.searchForShowtimes()
  }
}
