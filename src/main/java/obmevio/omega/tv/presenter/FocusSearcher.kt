/*
 * Callback choosing which view takes focus for a given direction.
 */
package obmevio.omega.tv.presenter

import android.view.View

fun interface FocusSearcher {
    fun onFocusSearch(focused: View, direction: Int): View?
}
