/*
 * Logs each IOException at error level under the DetailsFragment tag with its stack trace; a null
 * message is logged as "null".
 */
package obmevio.omega.tv

import android.util.Log
import java.io.IOException
import obmevio.omega.functions.Consumer

private object ClickAnswerLogConsumer : Consumer<IOException> {
    override fun accept(e: IOException) {
        Log.e("DetailsFragment", "" + e.message, e)
    }
}
