package obmevio.omega.tv

import obmevio.omega.functions.Consumer
import java.io.IOException

/**
 * Swallows the IOException with no log or retry, so a failed perceptions load changes nothing on
 * screen.
 */
object LoadPerceptionsErrorConsumer : Consumer<IOException> {
    override fun accept(t: IOException) {
    }
}
