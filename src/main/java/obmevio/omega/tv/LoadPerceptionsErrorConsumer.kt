/*
 * Receives an IOException from loading perceptions and ignores it.
 */
package obmevio.omega.tv

import java.io.IOException

import obmevio.omega.functions.Consumer

internal object LoadPerceptionsErrorConsumer :
    Consumer<IOException> {
    override fun accept(e: IOException?) {
    }
}
