/*
 * Holds a Leanback list's items and guards a caller-supplied page loader so that doLoad starts at
 * most one request at a time. Callers trigger loadingProcedure through doLoad. They must call
 * onLoaded or onError when it finishes, or every later doLoad is skipped.
 */
package obmevio.omega.tv.widget

import android.util.Log
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PresenterSelector
import java.util.concurrent.atomic.AtomicBoolean

class PaginationAdapter(presenterSelector: PresenterSelector, val numberBeforeStartLoading: Int = 20) : ArrayObjectAdapter(presenterSelector) {

    var loadingProcedure: (() -> Unit)? = null
    var from: String? = null
    private var loadingFlag = AtomicBoolean(false)

    fun doLoad() {
        // Setting from to ENDED stops all further loads, even while the flag is clear.
        if (from != ENDED) {
            loadingProcedure?.let { load ->
                if (loadingFlag.compareAndSet(false, true)) load()
            }
        }
    }

    fun onLoaded() {
        loadingFlag.compareAndSet(true, false)
    }

    fun onError(e: Exception) {
        Log.e(this.javaClass.name, e.message, e)
        loadingFlag.compareAndSet(true, false)
    }

    companion object {
        const val ENDED: String = ""
    }

}
