/*
 * A no-argument function whose invocation does nothing.
 */
package obmevio.omega.pages.details

internal object StartZoomingAction : Function0<Unit> {
    override operator fun invoke() {}
}
