package obmevio.omega;

import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * The app started as README says (through StartApp): the launcher activity, or a VIEW intent with
 * -Dlink, on a phone or (-Dtv=true) a TV device, against the stand-in server unless -Dserver=off.
 * -Dreturning=true for a user past the first runs. Prints the chain of activities and the texts of
 * each screen and draws them into target/screens; then swipes the top screen's pager (-Dswipe=N).
 * On a TV device it prints the home screen's channels and programs from the TV provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    @Config(qualifiers = "w411dp-h731dp-port-xhdpi")
    public void phone() throws Exception {
        run();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    public void tv() throws Exception {
        Driver.tvDevice();
        run();
        // what the home screen shows: the preview channels and their programs
        try (Cursor channels = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TvContract.Channels.CONTENT_URI, null, null, null, null);
             Cursor programs = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TvContract.PreviewPrograms.CONTENT_URI, null, null, null, null)) {
            while (channels.moveToNext()) {
                long id = channels.getLong(channels.getColumnIndex(TvContract.Channels._ID));
                List<String> titles = new ArrayList<>();
                for (programs.moveToPosition(-1); programs.moveToNext(); ) {
                    if (programs.getLong(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)) == id)
                        titles.add(programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE)));
                }
                System.out.println("home-screen channel " + channels.getString(channels.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME))
                        + (channels.getInt(channels.getColumnIndex(TvContract.Channels.COLUMN_BROWSABLE)) == 1 ? "" : " (hidden)") + ": " + titles);
            }
        }
    }

    private void run() throws Exception {
        StandInServer server = null;
        if (!"off".equals(System.getProperty("server"))) {
            server = StandInServer.start(0, Path.of("stubs/server/data.json"));
            System.setProperty("obmevio.backend", server.url());
            if (Boolean.getBoolean("returning")) Driver.returningUser(server.url());
        } else {
            // nothing listens there: every call fails as with no network
            System.setProperty("obmevio.backend", "http://127.0.0.1:9");
        }
        try {
            String link = System.getProperty("link");
            // a link goes to the activity whose intent filter takes it, as on a device
            Intent intent = link == null
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            Driver d = new Driver();
            d.screens = new File("target/screens");
            d.start(intent);
            d.runUntil(null, Long.getLong("seconds", 15) * 1000);
            // then a user's swipe of the pager (-Dswipe=N pages, negative: back)
            ViewPager2 pager = find(d.top().getWindow().getDecorView(), ViewPager2.class);
            if (pager != null && Integer.getInteger("swipe", 0) != 0) {
                pager.setCurrentItem(pager.getCurrentItem() + Integer.getInteger("swipe"), false);
                d.runUntil(null, 2_000);
            }
            d.shoot(true);
            System.out.println("activities: " + String.join(" -> ", d.chain));
            System.out.println("on screen (" + d.top().getClass().getSimpleName() + "): " + d.texts());
        } finally {
            if (server != null) server.stop();
        }
    }

    /** The first view of this type in the tree, or null. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
