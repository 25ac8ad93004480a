/*
 * Logs every IOException passed to accept as an error under the DetailsFragment tag, with its
 * stack trace.
 */
package obmevio.omega.tv

import android.util.Log
import java.io.IOException
import obmevio.omega.functions.Consumer

object RelatedPersonsErrorLogger : Consumer<IOException> {
    override fun accept(t: IOException) {
        Log.e("DetailsFragment", "${t.message}", t)
    }
}
