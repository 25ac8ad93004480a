package obmevio.omega.tv

import obmevio.omega.functions.Consumer
import java.io.IOException

/**
 * Errors while processing videos are discarded without logging.
 */
object ProcessVideosErrorConsumer : Consumer<IOException> {
    override fun accept(t: IOException) {
    }
}
