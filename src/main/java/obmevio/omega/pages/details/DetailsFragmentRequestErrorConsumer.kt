/*
 * Logs a failed request's IOException under the fragment's tag and, if the fragment is still
 * reachable, shows a connection-error snackbar.
 */
package obmevio.omega.pages.details

import android.util.Log
import java.io.IOException
import obmevio.common.R
import obmevio.omega.functions.Consumer
import obmevio.omega.utils.WeakRef

internal class DetailsFragmentRequestErrorConsumer(
    private val ref: WeakRef<DetailsFragment>
) : Consumer<IOException?> {
    override fun accept(e: IOException?) {
        Log.e(DetailsFragment.TAG,
            e?.message.toString()
        , e)
        ref.get()?.showSnackbar(R.string.connection_error)
    }

}
