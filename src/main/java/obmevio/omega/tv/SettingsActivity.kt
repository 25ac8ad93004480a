package obmevio.omega.tv

import android.app.Activity
import android.os.Bundle

/**
 * Hosts the TV settings (SettingsFragment, showing PrefFragment screens); opened from the settings
 * tile of SettingsPageFragment.
 */
class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is restored by the framework after a configuration change.
        if (savedInstanceState == null) {
            // This is a plain Activity, so the platform fragmentManager is used. The fragment
            // replaces the content root, so no layout is needed.
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, SettingsFragment())
                    .commit()
        }
    }
}
