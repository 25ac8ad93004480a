/*
 * Shows a long snackbar with the given string resource when run, and does nothing if the weakly
 * held view has already been collected.
 */
package obmevio.omega.pages.details

import android.view.View
import com.google.android.material.snackbar.Snackbar
import obmevio.omega.utils.WeakRef

internal class DetailsFragmentSnackbarRunnable(
    private val view: WeakRef<View>,
    private val fragment: DetailsFragment,
    private val errorMessageRes: Int
) : Runnable {
    override fun run() {
        view.get()?.let { Snackbar.make(it, errorMessageRes, Snackbar.LENGTH_LONG).show() }
    }
}
