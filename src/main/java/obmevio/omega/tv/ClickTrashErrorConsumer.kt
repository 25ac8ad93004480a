/*
 * Logs an IOException at error level under the DetailsFragment tag, with its message attached.
 */
package obmevio.omega.tv

import android.util.Log

import java.io.IOException

import obmevio.omega.functions.Consumer

internal object ClickTrashErrorConsumer :
    Consumer<IOException> {
    override fun accept(throwable: IOException?) {
        Log.e("DetailsFragment", "" + throwable!!.message, throwable)
    }
}
