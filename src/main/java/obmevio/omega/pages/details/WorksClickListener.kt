/*
 * Click handler that asks the fragment's model to show works, if the fragment exists.
 */
package obmevio.omega.pages.details

import android.view.View
import obmevio.omega.utils.WeakRef

internal class WorksClickListener(private val ref: WeakRef<DetailsFragment>) : View.OnClickListener {
  override fun onClick(v: View?) {
    ref.get()?.model?.showWorks()
  }
}
