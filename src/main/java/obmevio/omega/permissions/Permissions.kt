package obmevio.omega.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Runs callback once all perms are granted: at once when they already are, else after the user
 * grants them in the system dialog (asked through a headless fragment of the activity). When
 * they are refused, or the context cannot ask, callback does not run.
 */
fun Context.runWithPermissions(vararg perms: String, callback: () -> Unit) {
    // With an empty perms list, all() is true and the callback runs at once.
    if (perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        callback()
        return
    }
    // A context that is not a FragmentActivity cannot host the fragment, so the request is dropped
    // and the callback never runs.
    val activity = this as? FragmentActivity ?: return
    val fragment = PermissionsFragment()
    fragment.perms = arrayOf(*perms)
    fragment.callback = callback
    // commitAllowingStateLoss does not throw after the state has been saved, but the fragment, and
    // with it the request, may then be lost.
    activity.supportFragmentManager.beginTransaction().add(fragment, PermissionsFragment.TAG).commitAllowingStateLoss()
}

class PermissionsFragment : Fragment() {
    internal var perms: Array<String> = arrayOf()
    internal var callback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment recreated by the framework has no callback or perms, since they are not
        // saved, so it removes itself instead of asking.
        if (callback == null) remove() else requestPermissions(perms, REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request comes back with empty results, which counts as refused, as does
        // any single denial.
        if (requestCode == REQUEST && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            callback?.invoke()
        }
        // The fragment is removed whatever the outcome, so a later call adds a fresh one.
        remove()
    }

    private fun remove() {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        const val TAG = "permissions"
        private const val REQUEST = 4242
    }
}
