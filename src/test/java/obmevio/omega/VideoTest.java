/*
 * Robolectric tests of the player screen opened from a film's details page, against a
 * StandInServer loaded from stubs/server/data.json with a returning user signed in. open taps a
 * details button and requires VideoActivity on top, back finishes it and waits for
 * DetailsActivity, and tapSource clicks a child of R.id.playButtons and reads the link Robolectric
 * recorded for that tap.
 */
package obmevio.omega;

import static obmevio.omega.DetailsTest.details;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.video.VideoActivity;
import standin.StandInServer;

/** Job 12: the details' trailer in the player; the watch button's one button per source, opening its link; play on open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = DetailsTest.PHONE)
public class VideoTest {
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        // returningUser takes the url of the server just started, so it must run after start and
        // before signIn.
        Driver.returningUser(server.url());
        d = Driver.signIn(2_000);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void open(int button) {
        d.top().findViewById(button).performClick();
        // On failure the message holds the chain of screens and their texts; the following
        // runUntil with no class gives the player more time before the caller reads its texts.
        assertTrue(String.join(" -> ", d.chain) + d.texts(), d.runUntil(VideoActivity.class, 3_000) instanceof VideoActivity);
        d.runUntil(null, 1_000);
    }

    private void back() {
        d.top().finish();
        d.runUntil(DetailsActivity.class, 1_000);
    }

    /** Taps the source's button; the link it opens, as the system is handed it. */
    private Uri tapSource(int index) {
        ((ViewGroup) d.top().findViewById(R.id.playButtons)).getChildAt(index).performClick();
        // peekNextStartedActivity reads the most recent start without removing it, so two calls in
        // a row give each tap's own link.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getData();
    }

    @Test
    public void theTrailerPlaysAndEachSourceOpensItsLinkAndPlayOnOpenIsKept() {
        details(d, "film-NorthStatic-00000");
        open(R.id.no_poster_play_trailer);
        assertTrue(d.texts().toString(), d.texts().contains("YouTube trNorthStat\nplaying (chromeless)"));
        assertFalse("no sources", d.texts().contains("Watch on"));
        back();

        open(R.id.no_poster_play_movie);
        assertEquals(2, ((ViewGroup) d.top().findViewById(R.id.playButtons)).getChildCount());
        // each source's button: its picture from the media host, drawn
        View source = ((ViewGroup) d.top().findViewById(R.id.playButtons)).getChildAt(0);
        TvUser.until(d, () -> source.getBackground() instanceof BitmapDrawable, 3_000);
        // Alpha 255 at pixel (2, 2) means opaque content there, which a freshly allocated,
        // all-zero bitmap would not have.
        assertEquals(255, Color.alpha(((BitmapDrawable) source.getBackground()).getBitmap().getPixel(2, 2)));
        assertFalse("play on open is off", d.texts().toString().contains("YouTube"));
        assertEquals("video-example://watch/film-NorthStatic-00000", tapSource(0).toString());
        assertEquals("vnd.youtube:NbStatic7Yt", tapSource(1).toString());
        // The switch plays the YouTube source on this screen at once, not only on later opens.
        d.top().findViewById(R.id.play_on_open_switch).performClick();
        d.runUntil(null, 1_000);
        assertTrue(d.texts().toString(), d.texts().contains("YouTube NbStatic7Yt\nplaying"));
        back();

        // The switch's state outlived the finished player, so this open plays with no tap.
        open(R.id.no_poster_play_movie);
        assertTrue("kept: plays at once", d.texts().contains("YouTube NbStatic7Yt\nplaying"));
    }

    /**
     * The first source has no app deep link, so tapping it opens its https page instead.
     */
    @Test
    public void aSourceWithoutADeeplinkOpensItsWebLinkAndNoYouTubeLinkPlaysNothing() {
        details(d, "film-SevenMinutes-0000");
        open(R.id.no_poster_play_movie);
        assertEquals("https://video.example/subscribe/film-SevenMinutes-0000", tapSource(0).toString());
        d.top().findViewById(R.id.play_on_open_switch).performClick();
        d.runUntil(null, 1_000);
        assertFalse(d.texts().toString(), d.texts().toString().contains("YouTube"));
    }
}
