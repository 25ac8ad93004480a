/*
 * Thin wrappers over Android Log that tag each message with the runtime class name of target.
 * Passing a String tag therefore logs under java.lang.String.
 */
package obmevio.omega.utils;

import android.util.Log;

public class Logs {

    public static void d(Object target, String msg) {
        Log.d(target.getClass().getName(), msg);
    }

    public static void i(Object target, String msg) {
        Log.i(target.getClass().getName(), msg);
    }

    public static void e(Object target, Exception e) {
        // A null exception logs nothing; a null message becomes "".
        if (e == null) return;
        String msg = e.getMessage() != null ? e.getMessage() : "";
        Log.e(target.getClass().getName(), msg, e);
    }

}
