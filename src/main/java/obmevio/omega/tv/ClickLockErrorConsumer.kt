/*
 * Logs an IOException at error level under the DetailsFragment tag, with its message and the
 * exception.
 */
package obmevio.omega.tv

import android.util.Log

import java.io.IOException

import obmevio.omega.functions.Consumer

internal object ClickLockErrorConsumer :
    Consumer<IOException> {
    override fun accept(throwable: IOException?) {
        Log.e("DetailsFragment", "" + throwable!!.message, throwable)
    }
}
