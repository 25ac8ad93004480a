/*
 * Receives an IOException from loading and takes no action on it.
 */
package obmevio.omega.tv

import java.io.IOException

import obmevio.omega.functions.Consumer

internal object LoadErrorConsumer :
    Consumer<IOException> {
    override fun accept(e: IOException?) {

    }
}
