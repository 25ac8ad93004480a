/*
 * Logs an IOException at error level under the DetailsFragment tag, attaching the exception
 * itself.
 */
package obmevio.omega.tv

import android.util.Log

import java.io.IOException

import obmevio.omega.functions.Consumer

internal object ClickAnswerErrorConsumer :
    Consumer<IOException> {
    override fun accept(throwable: IOException?) {
        Log.e("DetailsFragment", "" + throwable!!.message, throwable)
    }
}
