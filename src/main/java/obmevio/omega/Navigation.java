/*
 * Holds process-wide navigation state in static fields, plus a pluggable hook that configures the
 * side drawer.
 */
package obmevio.omega;

import android.app.Activity;

import com.mikepenz.materialdrawer.Drawer;

import java.util.HashMap;
import java.util.Map;

public class Navigation
{
    public static final String TAG = "Navigation";

    public static String memid = null;
    public static String referralid = null;
    public static boolean showNavigation = true;

    public interface SetupDrawer
    {
        void run(Activity activity, Drawer drawer);
    }

    public static SetupDrawer setupDrawer;

    /**
     * Does nothing when the drawer is null or no setupDrawer hook is assigned; otherwise it hands
     * both to the hook.
     */
    public static void onShowView(Activity activity, Drawer drawer)
    {
        if (drawer == null) return;

        if (setupDrawer != null) setupDrawer.run(activity, drawer);
    }

    public static Map<String, String> perceptionSelected = new HashMap<>();
    public static boolean wishesUpdated = false;
}
