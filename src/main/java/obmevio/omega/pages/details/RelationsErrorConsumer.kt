/*
 * Handles an I/O failure during the relations load by logging it under the fragment's tag and,
 * while the fragment exists, showing a connection error snackbar.
 */
package obmevio.omega.pages.details

import android.util.Log
import java.io.IOException
import obmevio.common.R
import obmevio.omega.functions.Consumer
import obmevio.omega.utils.WeakRef

internal class RelationsErrorConsumer(private val ref: WeakRef<DetailsFragment>) : Consumer<IOException> {

  override fun accept(e: IOException) {
    Log.e(DetailsFragment.TAG, "" + e.message, e)
    ref.get()?.showSnackbar(R.string.connection_error)
  }
}
