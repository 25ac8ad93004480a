/*
 * Logs each IOException at error level with its stack trace under the DetailsFragment tag; a null
 * message shows as "null".
 */
package obmevio.omega.tv

import android.util.Log
import java.io.IOException
import obmevio.omega.functions.Consumer

internal object ClickHideLogConsumer : Consumer<IOException> {
    override fun accept(e: IOException) {
        Log.e("DetailsFragment", "" + e.message, e)
    }
}
