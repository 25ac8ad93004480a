/*
 * Hosts Leanback settings screens as PrefFragment instances, each given a "root" argument and the
 * same shared fragments stack. The initial screen gets a null root, and a nested PreferenceScreen
 * gets one rooted at its key. findPreference reads only the fragment on top of the stack.
 */
package obmevio.omega.tv

import android.os.Bundle
import androidx.leanback.preference.LeanbackSettingsFragment
import androidx.preference.DialogPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragment
import androidx.preference.PreferenceScreen
import java.util.Stack

class SettingsFragment : LeanbackSettingsFragment(), DialogPreference.TargetFragment {

    val fragments = Stack<PreferenceFragment>()

    override fun onPreferenceStartInitialScreen() {
        startPreferenceFragment(buildFragment())
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragment, preference: Preference): Boolean {
        return false
    }

    /**
     * Stack.peek throws EmptyStackException if no fragment is on the stack at call time.
     */
    override fun <T : Preference> findPreference(key: CharSequence): T? =
            fragments.peek().findPreference(key)

    override fun onPreferenceStartScreen(caller: PreferenceFragment, preferenceScreen: PreferenceScreen): Boolean {
        // A screen without a key gives a null root, which builds the same fragment as the initial
        // screen.
        startPreferenceFragment(buildFragment(preferenceScreen.key))
        return true
    }

    private fun buildFragment(root: String? = null) : PreferenceFragment {
        val args = Bundle()
        args.putString("root", root)
        val prefFragment = PrefFragment()
        prefFragment.arguments = args
        // Every built fragment receives this same stack instance, which is the one findPreference
        // reads.
        prefFragment.fragments = fragments
        return prefFragment
    }
}
