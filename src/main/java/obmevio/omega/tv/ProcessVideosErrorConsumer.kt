/*
 * Receives an IOException from processing videos and ignores it.
 */
package obmevio.omega.tv

import java.io.IOException

import obmevio.omega.functions.Consumer

internal object ProcessVideosErrorConsumer :
    Consumer<IOException> {
    override fun accept(e: IOException?) {
    }
}
