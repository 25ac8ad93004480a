/*
 * Runs the TV boot path under the TV qualifier against a StandInServer. It covers a returning user
 * booted through TvUser.boot, an anonymous user prompted to introduce themselves when using a
 * details action, and a backend that cannot be reached. Each test reads the Driver's activity
 * chain, Person's id or anonymity, and the on-screen texts or toast. connects counts backend
 * connections from ConnectorHttp's log lines. The sign-out followed by sign-in at the end of two
 * tests checks that an auth change after boot opens no new screens or connections.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import obmevio.omega.sebebe.ConnectorHttp;
import obmevio.omega.sebebe.Person;
import obmevio.omega.tv.BootActivity;
import obmevio.omega.tv.TvActivity;
import obmevio.omega.tv.TvBrowse;
import standin.StandInServer;

/** TV job 16: the launcher hands a TV over to BootActivity, which signs in and opens the browse screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvUser.TV)
public class TvBootTest {
    private StandInServer server;

    @Before
    public void serverAndReturningUser() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void bootSignsInThroughThePickerAndOpensTheBrowseScreen() {
        Driver d = TvUser.boot();
        assertEquals("StartupActivity -> BootActivity -> KickoffActivity -> TvActivity",
                String.join(" -> ", d.chain.subList(0, 4)));
        assertTrue(d.top() instanceof TvActivity);
        assertEquals("user-AliceMorrow-00001", Person.id());
        // Both section titles must be present, showing the browse screen filled from the server.
        assertTrue(d.texts().toString(), d.texts().containsAll(List.of("Big screen", "Movie releases")));

        // the picker's sign-in opens the browse screen once, and a later sign-out and sign-in none
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInLocalUser();
        d.runUntil(null, 1_000);
        // The whole chain still equals these four screens, so the later sign-in opened nothing.
        assertEquals("StartupActivity -> BootActivity -> KickoffActivity -> TvActivity", String.join(" -> ", d.chain));
    }

    /** The backend connections made so far. */
    private static long connects() {
        // ShadowLog keeps the app's log lines, so counting ConnectorHttp.TAG messages that start
        // with "connect: " counts connections without reaching into the connector.
        return ShadowLog.getLogsForTag(ConnectorHttp.TAG).stream().filter(l -> l.msg.startsWith("connect: ")).count();
    }

    @Test
    public void anAnonymousUserIsOfferedAuthActivityDeclinesOnceThenSignsInThere() {
        FirebaseAuth.getInstance().signInAnonymously(); // signed in anonymously before
        Driver d = TvUser.boot();
        assertTrue(Person.isAnonymous());
        // The personal "Wishes" header is left out for an anonymous user.
        assertFalse("no personal sections", TvUser.headers(TvUser.fragment(d, TvBrowse.class)).contains("Wishes"));

        TvUser.details(d, "film-QuietBells-000000");
        TvUser.click(d, TvUser.root(d.top()), TvUser.action(1001L)); // "Want to watch"
        // For an anonymous user the action shows the "Introduce yourself" prompt instead.
        assertTrue(d.texts().toString(), d.texts().contains("Introduce yourself"));
        TvUser.press(d, "No, thanks");
        // Declining must return to TvActivity and leave the user anonymous.
        d.runUntil(TvActivity.class, 2_000);
        assertTrue("declining closes the screen", d.top() instanceof TvActivity);
        assertTrue(Person.isAnonymous());

        TvUser.details(d, "film-QuietBells-000000");
        TvUser.click(d, TvUser.root(d.top()), TvUser.action(1001L));
        TvUser.press(d, "Sign in");
        // The wait needs both the return to TvActivity and a named person, because sign-in
        // finishes asynchronously.
        TvUser.until(d, () -> d.top() instanceof TvActivity && !Person.isAnonymous(), 10_000);
        assertEquals("user-AliceMorrow-00001", Person.id());
        assertTrue(String.join(" -> ", d.chain), String.join(" -> ", d.chain)
                .endsWith("VideoDetailsActivity -> KickoffActivity -> TvActivity"));
        // The person's server data must not hold this film, so the wish made while anonymous was
        // not sent later under the new account.
        assertFalse("nothing was sent while anonymous", server.dump("user-AliceMorrow-00001").contains("film-QuietBells-000000"));
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInLocalUser();
        d.runUntil(null, 1_000);
        assertEquals("boot's connection and the sign-in's, none for the anonymous user or a later sign-in", 2, connects());
    }

    @Test
    public void withNoBackendBootToastsTheFailureAndStaysOnItsScreen() {
        // Port 9 is expected to have no listener, so boot's connection fails.
        System.setProperty("obmevio.backend", "http://127.0.0.1:9");
        Driver d = TvUser.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        // The test waits for any toast to appear, then runs one more second before checking its
        // text and that the app stayed on BootActivity.
        TvUser.until(d, () -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        d.runUntil(null, 1_000);
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        assertTrue(String.join(" -> ", d.chain), d.top() instanceof BootActivity);
    }
}
