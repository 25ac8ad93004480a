// Stand-in for androidx.leanback:leanback-preference (not served here): LeanbackSettingsFragment,
// a plain framework fragment that hosts one preference fragment at a time in a frame.
package androidx.leanback.preference;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;

public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        PreferenceFragment.OnPreferenceStartScreenCallback,
        PreferenceFragment.OnPreferenceDisplayDialogCallback {

    private static final String PREFERENCE_FRAGMENT_TAG =
            "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT";

    private final int mContainerId = View.generateViewId();

    /** Called once, on a fresh start, to show the first screen (with startPreferenceFragment). */
    public abstract void onPreferenceStartInitialScreen();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(mContainerId);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    /** Shows the fragment; a fragment already shown goes to the back stack. */
    public void startPreferenceFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (getChildFragmentManager().findFragmentByTag(PREFERENCE_FRAGMENT_TAG) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(mContainerId, fragment, PREFERENCE_FRAGMENT_TAG);
        transaction.commit();
    }

    /** Shows the fragment over the whole frame; same as startPreferenceFragment here. */
    public void startImmersiveFragment(Fragment fragment) {
        startPreferenceFragment(fragment);
    }

    /** Lets the preference fragment show its own dialog. */
    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragment caller, Preference pref) {
        // Always false in this stub, unlike the library, which opens its own dialog for list
        // preferences and returns true.
        return false;
    }
}
