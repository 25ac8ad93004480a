/*
 * Callbacks reporting when discovery or advertising starts or stops.
 */
package obmevio.omega

interface OnMessage {
    fun discoverStarted()

    fun discoverStopped()

    fun advertiseStarted()

    fun advertiseStopped()
}
