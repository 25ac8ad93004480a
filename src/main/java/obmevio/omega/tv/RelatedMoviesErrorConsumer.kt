/*
 * Logs I/O failures of the related-movies load under the tag "DetailsFragment".
 */
package obmevio.omega.tv

import android.util.Log
import obmevio.omega.functions.Consumer
import java.io.IOException

object RelatedMoviesErrorConsumer : Consumer<IOException> {
    override fun accept(t: IOException) {
        // Prepending "" turns a null message into the text "null".
        Log.e("DetailsFragment", "" + t.message, t)
    }
}
