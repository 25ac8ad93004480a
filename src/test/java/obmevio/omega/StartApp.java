package obmevio.omega;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app in Robolectric outside "mvn test" (README): -Dtv=true for a TV device,
 * -Dlink=URI to open a link, -Dserver=off for no backend, -Dseconds=N to let it run longer.
 */
public final class StartApp {
    public static void main(String[] args) {
        // Runs only AppRun's "tv" or "phone" test. Boolean.getBoolean is true only for the
        // property text "true", so a missing or other value runs "phone".
        String method = Boolean.getBoolean("tv") ? "tv" : "phone";
        Result r = new JUnitCore().run(Request.method(AppRun.class, method));
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // Robolectric leaves non-daemon threads behind: without exit, exec:java waits forever
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
