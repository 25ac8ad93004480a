package obmevio.omega.tv

import java.io.IOException
import obmevio.omega.functions.Consumer

// errors while loading are ignored
private object LoadLogConsumer : Consumer<IOException> {
    /**
     * Failures while loading are dropped without logging.
     */
    override fun accept(e: IOException) {}
}
