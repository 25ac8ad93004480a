package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import obmevio.omega.tv.VideoDetailsActivity;
import standin.StandInServer;

/** TV job 24: mymemtv:// links, as the home screen's programs open them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvUser.TV)
public class TvLinkTest {
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
    }

    @After
    public void stop() {
        server.stop();
    }

    private static Driver open(String link) {
        Driver d = TvUser.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        d.runUntil(null, 1_000);
        return d;
    }

    @Test
    public void aPlaybackLinkOpensTheFilmsDetails() {
        // The playback link carries the film id, so it passes through AppLinkActivity to that
        // film's details.
        Driver d = open("mymemtv://app/playback/3/film-PaperLantern-0000/0");
        // "Where to watch" shows once the details have loaded.
        TvUser.until(d, () -> d.texts().contains("Where to watch"), 5_000);
        assertEquals("[AppLinkActivity, VideoDetailsActivity]", d.chain.toString());
        assertTrue(d.texts().toString(), d.texts().contains("The Paper Lantern"));
    }

    @Test
    public void aBrowseLinkToastsItsSubscriptionAndALinkWithoutActionFinishesQuietly() {
        Driver d = open("mymemtv://app/browse/wishes");
        assertEquals("wishes", ShadowToast.getTextOfLatestToast());
        // After the toast no activity stays open.
        assertTrue(d.stack.isEmpty());
        // Reset so the toast count covers only the second link.
        ShadowToast.reset();
        Driver none = open("mymemtv://app");
        assertEquals("[AppLinkActivity]", none.chain.toString());
        assertTrue(none.stack.isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
