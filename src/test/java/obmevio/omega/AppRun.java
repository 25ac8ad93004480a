package obmevio.omega;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The app started as README says (through StartApp): the launcher activity, or a VIEW intent with
 * -Dlink, on a phone or (-Dtv=true) a TV device, against the stand-in server unless -Dserver=off.
 * Prints the chain of activities and the texts of each screen and draws them into target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    @Config(qualifiers = "w411dp-h731dp-port-xhdpi")
    public void phone() throws Exception {
        run();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    public void tv() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        run();
    }

    private void run() throws Exception {
        StandInServer server = null;
        if (!"off".equals(System.getProperty("server"))) {
            server = StandInServer.start(0, Path.of("stubs/server/data.json"));
            System.setProperty("obmevio.backend", server.url());
        } else {
            // nothing listens there: every call fails as with no network
            System.setProperty("obmevio.backend", "http://127.0.0.1:9");
        }
        try {
            String link = System.getProperty("link");
            Intent intent = link == null
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
            Driver d = new Driver();
            d.screens = new File("target/screens");
            d.start(intent);
            d.runUntil(null, Long.getLong("seconds", 15) * 1000);
            d.shoot(true);
            System.out.println("activities: " + String.join(" -> ", d.chain));
            System.out.println("on screen (" + d.top().getClass().getSimpleName() + "): " + d.texts());
        } finally {
            if (server != null) server.stop();
        }
    }
}
