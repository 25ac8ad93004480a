/*
 * Wraps Firebase Analytics in static helpers that do nothing until init has stored an instance. It
 * also measures one startup interval: startup records a start time only when none is pending, and
 * startupTime uses it up, so each interval is reported once.
 */
package obmevio.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics
{
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * A value of -1 means no interval is pending. Any other value is the wall-clock millis
     * recorded by startup.
     */
    private static long startupTimestamp = -1;

    public static void startup() { if (startupTimestamp == -1) startupTimestamp = System.currentTimeMillis(); }

    /**
     * Returns the elapsed millis and clears the pending start. For example, startup at 1000 and a
     * call at 1450 gives 450, and a second call gives -1 until startup runs again.
     */
    public static long startupTime()
    {
        if (startupTimestamp == -1) return -1;
        else
        {
            long start = startupTimestamp;
            startupTimestamp = -1;
            return System.currentTimeMillis() - start;
        }
    }

    public static void init(Context context) { mFirebaseAnalytics = FirebaseAnalytics.getInstance(context); }

    public static void logEvent(String event)
    {
        if (mFirebaseAnalytics == null) return;
        mFirebaseAnalytics.logEvent(event, new Bundle());
    }

    public static void logEvent(String event, String parameterValue)
    {
        if (mFirebaseAnalytics == null) return;
        Bundle bundle = new Bundle();
        // The value is stored under Firebase's ITEM_ID parameter key, not under a caller-chosen
        // key.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, parameterValue);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    public static void logEvent(String event, Bundle bundle)
    {
        if (mFirebaseAnalytics == null) return;
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    public static void logEvent(String event, String parameterKey, String parameterValue)
    {
        if (mFirebaseAnalytics == null) return;
        Bundle bundle = new Bundle();
        bundle.putString(parameterKey, parameterValue);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    public static void setCurrentScreen(Activity activity, String screen)
    {
        if (mFirebaseAnalytics == null) return;
        // Passing null as the class override makes Firebase record the activity's own class name.
        mFirebaseAnalytics.setCurrentScreen(activity, screen, null);
    }
}
