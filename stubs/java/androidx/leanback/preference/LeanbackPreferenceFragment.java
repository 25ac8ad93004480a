// Stand-in for androidx.leanback:leanback-preference (not served here): LeanbackPreferenceFragment,
// a plain androidx.preference.PreferenceFragment that shows the preferences in a list.
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackPreferenceFragment extends PreferenceFragment {

    public LeanbackPreferenceFragment() {
    }

    /** Screen changes, sub-fragments and dialogs go to the hosting LeanbackSettingsFragment. */
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
