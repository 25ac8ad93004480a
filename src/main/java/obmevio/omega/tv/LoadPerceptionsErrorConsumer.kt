package obmevio.omega.tv

import java.io.IOException

import obmevio.omega.functions.Consumer

internal object LoadPerceptionsErrorConsumer :
    Consumer<IOException> {
    /**
     * Failures are ignored, so the perception row simply never appears.
     */
    override fun accept(e: IOException?) {
    }
}
