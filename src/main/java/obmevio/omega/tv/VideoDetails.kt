/*
 * Redraws only the first position whose item equals the given one, and does nothing when none
 * does.
 */
package obmevio.omega.tv

import androidx.leanback.widget.ArrayObjectAdapter

fun ArrayObjectAdapter.refresh(item: Any?) {
    for (i in 0 until size()) if (get(i) == item) {
        notifyArrayItemRangeChanged(i, 1)
        return
    }
}
