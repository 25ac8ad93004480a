/*
 * Runs from StartupActivity.onResume: schedules two main-thread timeouts, then calls
 * try_to_sign_in on its worker thread. After 10 seconds the loading spinner appears, and 15
 * seconds after that (25 in all) the "taking too long" snackbar with retry buttons appears. Each
 * step is skipped if the weakly held activity is gone.
 */
package obmevio.omega;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import obmevio.omega.utils.Helpers;

class TryToLogin extends AsyncTask<WeakReference<StartupActivity>, Void, Void> {

    @Override
    protected Void doInBackground(WeakReference<StartupActivity>[] p_weaks) {
        Log.i(StartupActivity.LOGIN, "background authentication");
        final WeakReference<StartupActivity> s_weak = p_weaks[0];
        UI.dispatch(() -> {
            StartupActivity context = s_weak.get();
            if (Helpers.isDead(context)) {
                return;
            }
            Log.i(StartupActivity.LOGIN, "show `loading`");
            context.showLoading();
            UI.dispatch(() -> {
                StartupActivity context2 = s_weak.get();
                if (Helpers.isDead(context2)) {
                    return;
                }
                Log.i(StartupActivity.LOGIN, "show `retry` button");
                context2.showSnackbar(R.string.sign_in_taking_too_long);
            }, 15 * 1000);
        }, 10000);

        StartupActivity context = s_weak.get();
        if (Helpers.isAlive(context)) {
            context.try_to_sign_in();
        }
        return null;
    }

}
