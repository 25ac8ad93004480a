/*
 * Logs I/O failures of the related-movies request under the DetailsFragment tag, with stack trace.
 */
package obmevio.omega.tv

import android.util.Log
import java.io.IOException
import obmevio.omega.functions.Consumer

object RelatedMoviesErrorHandler : Consumer<IOException> {
    override fun accept(t: IOException) {
        Log.e("DetailsFragment", "" + t.message, t)
    }
}
