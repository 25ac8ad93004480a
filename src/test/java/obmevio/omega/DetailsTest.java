/*
 * Checks a film's details screen against a local server loaded from the same data file, on the
 * phone configuration named by PHONE. Each test opens the screen with details, brings the
 * perception block into view with scroll and presses option buttons by their text with tap. It
 * reads the state back through lit, which checks an option's text color, and lockIcon, which
 * checks the lock's drawable resource. reopen finishes the screen and opens it again, so later
 * checks show what the server kept rather than what the screen held.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.navigation.NavActivity;
import standin.StandInServer;

/** Job 5: a film's details from the main screen; perceptions and the lock once the perception block is in view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = DetailsTest.PHONE)
public class DetailsTest {
    /** A phone as the start command runs it (the QR code image decodes only with native graphics). */
    static final String PHONE = "w411dp-h731dp-port-xhdpi";
    private static final String LANTERN = "film-PaperLantern-0000", BELLS = "film-QuietBells-000000";
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
        d = Driver.signIn(2_000);
    }

    @After
    public void stop() {
        StandInServer.down.clear();
        server.stop();
    }

    /** Opens the details of id over the top screen, as a card does. */
    static void details(Driver d, String id) {
        DetailsActivity.Companion.show(d.top(), id);
        d.runUntil(DetailsActivity.class, 5_000);
        // Waits up to 5 s for the details screen, then 3 s for its data to load.
        d.runUntil(null, 3_000);
    }

    /** Scrolls the details as a user does: by 200 px the toolbar and the perception block are opaque. */
    static void scroll(Driver d, int y) {
        ((NestedScrollView) d.top().findViewById(R.id.details_scroll)).scrollTo(0, y);
        d.runUntil(null, 300);
    }

    /** Taps the shown view of this type with this text (or its clickable parent), then lets the app answer. */
    static void tap(Driver d, Class<? extends TextView> type, String text) {
        View v = find(d.top().getWindow().getDecorView(), type, text);
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        assertTrue(text + " in " + d.texts(), v != null);
        v.performClick();
        d.runUntil(null, 1_500);
    }

    static View find(View v, Class<? extends TextView> type, String text) {
        // A match must be of the given type, shown and carry exactly this text; contentEquals also
        // matches styled text.
        if (type.isInstance(v) && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        // Depth first in child order, so the first match in view order wins; views that are not
        // groups have no children to search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private boolean lit(String option) {
        // A selected option's text is drawn in pure white; any other color counts as not selected.
        return ((Button) find(d.top().getWindow().getDecorView(), Button.class, option)).getCurrentTextColor() == Color.WHITE;
    }

    private int lockIcon() {
        // Compares the resource the lock's drawable was created from with ic_lock_24dp or
        // ic_lock_open_24dp.
        return shadowOf(((ImageButton) d.top().findViewById(R.id.perception_lock)).getDrawable()).getCreatedFromResId();
    }

    private void reopen(String id) {
        d.top().finish();
        // Lets Driver.step drop the finished screen and resume the main screen beneath it.
        d.runUntil(NavActivity.class, 1_000);
        details(d, id);
        // Scrolled again so the perception block is in view and its buttons act.
        scroll(d, 200);
    }

    @Test
    public void aFilmShowsItsFactsCraftsAndFacesAndKeepsATappedPerceptionAndTheLock() {
        details(d, LANTERN);
        assertTrue(d.texts().toString(), d.texts().containsAll(List.of("The Paper Lantern", "Trailer", "Watch",
                "Film · 2023 · 01:52:00 · 12000000 · 12+\nUnited States", "Genres:", "drama", "Ratings:", "IMDb", "7.4", "15k",
                "Director", "Ilse Okafor", "Starring", "Mara Venn", "Tobias Crane", "Boris Lind")));
        // The server's data already holds Good for this user and film.
        assertTrue("Alice's Good", lit("Good"));

        tap(d, Button.class, "Excellent"); // the block is not in view yet: nothing is sent
        assertFalse(lit("Excellent"));
        scroll(d, 200);
        tap(d, Button.class, "Excellent");
        d.top().findViewById(R.id.perception_lock).performClick();
        d.runUntil(null, 1_500);
        assertTrue(lit("Excellent"));

        // After the reload, Excellent has replaced Good and the lock shows closed, so the server
        // kept both.
        reopen(LANTERN);
        assertTrue("kept after reload", lit("Excellent"));
        assertFalse(lit("Good"));
        assertEquals(R.drawable.ic_lock_24dp, lockIcon());
    }

    @Test
    public void aPerceptionOrLockTheServerRefusesIsNotKept() {
        // Both the perception call and the lock call fail on this screen until down is cleared.
        StandInServer.down.add("perception_set");
        StandInServer.down.add("perception_security");
        details(d, BELLS);
        assertTrue("no links: no watch button", d.texts().contains("Trailer") && !d.texts().contains("Watch"));
        scroll(d, 200);
        tap(d, Button.class, "Want to watch");
        d.top().findViewById(R.id.perception_lock).performClick();
        d.runUntil(null, 1_500);
        assertTrue(d.texts().toString(), d.texts().contains("Connection error. Please try again."));
        assertFalse(lit("Want to watch"));
        // When its call fails, the lock keeps its open icon.
        assertEquals(R.drawable.ic_lock_open_24dp, lockIcon());

        StandInServer.down.clear();
        // With the calls working again, the reload shows nothing of the refused tap.
        reopen(BELLS);
        assertFalse(lit("Want to watch"));
    }

    @Test
    public void aSeenPerceptionAsksWhenAndKeepsTheAnswerAndRewatchIsKept() {
        details(d, BELLS);
        scroll(d, 200);
        tap(d, Button.class, "Want to watch");
        // A wish is not a seen perception, so no when-question buttons appear.
        assertNull("a wish asks nothing", find(d.top().getWindow().getDecorView(), Button.class, "Just now"));
        tap(d, Button.class, "Good");
        assertTrue("the current when", lit("Just now"));
        assertFalse(lit("Long ago"));
        tap(d, Button.class, "Long ago");
        assertTrue(lit("Long ago"));
        assertFalse(lit("Just now"));
        tap(d, Button.class, "Excellent");
        assertTrue("kept: the next question starts with it", lit("Long ago"));

        // If the when-answer fails, the buttons fall back to the last answer the server took.
        StandInServer.down.add("perception_when");
        tap(d, Button.class, "Just now");
        assertTrue("the old answer back", lit("Long ago"));
        assertFalse(lit("Just now"));

        StandInServer.down.clear();
        // Rewatch is tapped with the calls working, and the reload shows it kept together with
        // Excellent.
        tap(d, Button.class, "Rewatch");
        reopen(BELLS);
        assertTrue(lit("Rewatch"));
        assertTrue(lit("Excellent"));
    }
}
