/*
 * Static helpers shared across screens: tablet and high-density flags set by the two init
 * overloads and read back by getters, and a portrait lock for non-tablets. It also posts work onto
 * the main thread, detects TV devices, converts dp to pixels, and gives access to the Application
 * object and its active room.
 */
package obmevio.omega;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;

import obmevio.common.Analytics;
import obmevio.omega.pages.catalog.CatalogActivity;

public class UI {
    /**
     * Stays false until init(Activity) has run.
     */
    static boolean isDensityHigh;
    static boolean isTablet;
    private static final int PORTRAIT_ORIENTATION = 7;
    private static final int LANDSCAPE_ORIENTATION = 6;

    public static void init(boolean tablet) {
        isTablet = tablet;
    }

    public static boolean isTablet() {
        return isTablet;
    }

    public static void init(@NonNull Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // DENSITY_HIGH is 240 dpi, so a 320 dpi screen sets the flag and a 160 dpi one does not.
        isDensityHigh = metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    public static boolean isDensityHigh() {
        return isDensityHigh;
    }

    /**
     * Tablets keep their orientation; an IllegalStateException from setRequestedOrientation is
     * dropped and the orientation stays as it was.
     */
    public static void force_orientation(Activity activity) {
        if (!isTablet()) {
            try {
                activity.setRequestedOrientation(UI.PORTRAIT_ORIENTATION);
            } catch (IllegalStateException ex) {
            }
        }
    }

    /**
     * Posts to the main looper from any thread, as TryToLogin does from its worker thread; a null
     * command is ignored.
     */
    public static void dispatch(Runnable command) {
        if (command == null) {
            return;
        }
        (new Handler(Looper.getMainLooper())).post(command);
    }

    /**
     * The delay is in milliseconds.
     */
    public static void dispatch(Runnable command, long delay) {
        if (command == null) {
            return;
        }
        (new Handler(Looper.getMainLooper())).postDelayed(command, delay);
    }

    /**
     * Casts the application context, so the app must run with this package's Application class.
     */
    public static Application app(@NonNull Context context) {
        return (Application) context.getApplicationContext();
    }

    public static NearbyRoom room(@NonNull Context context) {
        return app(context).activeRoom();
    }

    public static void showAdult(Activity context) {
        Analytics.logEvent("catalogShow");
        CatalogActivity.Companion.showAndSwitchToAll(context,
                "catalog_adult",
                "GRtou1sGQr-n88G1RkVxRQ",
                "nS4034FKAwIG0M_AXL9XQw",
                "iF5fJM-DTFiF-MxMYvSfaA",
                "adult");
    }

    public static boolean isTV(final Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
            return true;
        }
        // The leanback feature is checked only on API 21 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Multiplies by the display density without rounding: 16 dp at density 2.0 gives 32.0 px.
     */
    public static double dpToPx(@NonNull Context context, double dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
