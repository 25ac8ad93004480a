/*
 * Callback for the end of zooming that does nothing when invoked.
 */
package obmevio.omega.pages.details

internal object EndZoomingAction : Function0<Unit> {

  override fun invoke() {}
}
