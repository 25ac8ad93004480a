/*
 * Runs each submitted block on one shared background thread, in submission order.
 */
package obmevio.omega.infra

import java.util.concurrent.Executors

private val IO_EXECUTOR = Executors.newSingleThreadExecutor()

fun ioThread(f: () -> Unit) {
    IO_EXECUTOR.execute(f)
}
