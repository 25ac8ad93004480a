/*
 * Click handler that asks the fragment's model to play the movie, if the fragment still exists.
 */
package obmevio.omega.pages.details

import android.view.View
import obmevio.omega.utils.WeakRef

internal class PlayMovieClickListener(private val ref: WeakRef<DetailsFragment>) : View.OnClickListener {
  override fun onClick(v: View?) {
    ref.get()?.model?.playMovie()
  }
}
