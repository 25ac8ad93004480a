/*
 * Checks sign-in and the main shell against a StandInServer whose url is handed to the app, and
 * also exercises the HTTP connector's session and cache handling directly. Screen tests run
 * StartupActivity through a Driver and read its chain of activity names and its stack. Connector
 * tests call ConnectorHttp.connect and Function calls on their own threads and wait on latches.
 * Two tests put a local HttpServer in place by setting the obmevio.backend system property. @After
 * resets StandInServer.sameExpiry, a static flag that one test turns on.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obmevio.omega.fragments.AbstractActivity;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.library.LibraryActivity;
import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.sebebe.ConnectorHttp;
import obmevio.omega.sebebe.Function;
import obmevio.omega.sebebe.Person;
import standin.StandInServer;

/** Jobs 1 and 2: sign-in against the stand-in backend, then the main shell. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private StandInServer server;

    @Before
    public void serverAndReturningUser() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
    }

    @After
    public void stopServer() {
        StandInServer.sameExpiry = false;
        server.stop();
    }

    @Test
    public void signInReachesTheMainScreenWithThePersonFromWhoami() {
        Driver d = new Driver();
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        // The 20 second bound covers the whole startup path, and the chain joined with arrows is
        // the failure message, showing which screens were reached.
        Activity nav = d.runUntil(NavActivity.class, 20_000);
        assertTrue(String.join(" -> ", d.chain), nav instanceof NavActivity);
        // Person.id() is filled from the whoami answer, so this checks that the answer was stored,
        // not only that the screen opened.
        assertEquals("user-AliceMorrow-00001", Person.id());
        // The extra second lets the drawer header be filled after NavActivity appears.
        d.runUntil(null, 1_000);
        assertNotNull("drawer header names the person", find(nav.getWindow().getDecorView(), "Alice Morrow"));
    }

    @Test
    public void whoamiAnswersArrivingAtOnceLeaveASessionThatLaterRequestsCarry() throws Exception {
        // one sign-in calls connect() several times (auth listener, onActivityResult, onStart,
        // TryToLogin), so on a new install several whoami answers set the first cookie at once
        FirebaseAuth.getInstance().signInLocalUser();
        // The token is taken once from the locally signed-in user and reused by every thread in
        // every round.
        String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
        // The race is repeated 150 times so that an ordering which loses the session has many
        // chances to occur.
        for (int round = 0; round < 150; round++) {
            // Each round starts from a new install, so in every round all five answers compete to
            // set the first cookie.
            Driver.newInstall();
            CountDownLatch answers = new CountDownLatch(5);
            // The barrier holds all five threads until each is ready, so the connect calls start
            // together, while the latch counts an answer whether it succeeded or failed, so a
            // failure cannot hang the wait.
            CyclicBarrier together = new CyclicBarrier(5);
            for (int i = 0; i < 5; i++) {
                new Thread(() -> {
                    try {
                        together.await();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    ConnectorHttp.connect("firebase", token, "obmevio.omega", 88, "2.2.1", null, false, false,
                            person -> answers.countDown(), e -> answers.countDown());
                }).start();
            }
            // A timeout here means at least one connect call never answered.
            assertTrue(answers.await(10, TimeUnit.SECONDS));
            // A later call carries whatever session the race left behind, so status 200 shows that
            // session is usable, and the round number in the message tells which repetition broke.
            try (Response later = Function.call("details").p("ref", "film-PaperLantern-0000").httpCall().execute()) {
                assertEquals("round " + round, 200, later.code());
            }
        }
    }

    @Test
    public void aSessionCookieGivenAgainWithTheSameExpiryReplacesTheOldOne() throws Exception {
        // With sameExpiry set, the second session cookie arrives with the same expiry as the
        // first, which is the case under test.
        StandInServer.sameExpiry = true;
        FirebaseAuth.getInstance().signInLocalUser();
        String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
        Driver.newInstall();
        for (boolean anonymous : new boolean[]{true, false}) { // an anonymous session, then the person's
            CountDownLatch answer = new CountDownLatch(1);
            ConnectorHttp.connect("firebase", token, "obmevio.omega", 88, "2.2.1", null, false, anonymous,
                    person -> answer.countDown(), e -> answer.countDown());
            // Each connect is awaited before the next one starts, so the person's cookie always
            // arrives after the anonymous one.
            assertTrue(answer.await(10, TimeUnit.SECONDS));
        }
        try (Response later = Function.call("registerForPush").p("token", "t").httpCall().execute()) {
            // The answer contains the session owner's id, so finding the person's id shows the
            // later cookie replaced the anonymous one.
            assertTrue("the person's session", later.body().string().contains("user-AliceMorrow-00001"));
        }
    }

    @Test
    public void anAnswerThatIsNotJsonReachesOnFailAndIsNotCached() throws Exception {
        // Port 0 on the loopback address takes any free local port, and a backlog of 0 uses the
        // system default.
        HttpServer garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbled.createContext("/", ex -> {
            // Status 200 with an HTML body means only parsing the answer can fail, not the HTTP
            // status.
            byte[] page = "<html>busy</html>".getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        garbled.start();
        try {
            System.setProperty("obmevio.backend", "http://127.0.0.1:" + garbled.getAddress().getPort());
            CountDownLatch failed = new CountDownLatch(1);
            Object caller = new Object();
            Function details = Function.call("details").p("ref", "film-PaperLantern-0000");
            // Only the failure callback counts down, so if the answer were accepted the wait below
            // would time out.
            details.http(caller, answer -> answer, null, e -> failed.countDown());
            assertTrue(failed.await(5, TimeUnit.SECONDS));
            // cache.check on the same Function returns null, so the unparseable answer was not
            // stored for later calls.
            assertNull(ConnectorHttp.cache.check(details));
        } finally {
            // Stopping in finally with a delay of 0 closes the server at once, even when an
            // assertion fails.
            garbled.stop(0);
        }
    }

    @Test
    public void aDetailsLinkOpensTheDetailsOverTheMainScreen() {
        Driver d = new Driver();
        // The link is given to StartupActivity explicitly, as the app's entry point would receive
        // it.
        d.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://obmevio.me/mneme/d/film-PaperLantern-0000"))
                .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class));
        Activity top = d.runUntil(DetailsActivity.class, 20_000);
        assertTrue(String.join(" -> ", d.chain), top instanceof DetailsActivity);
        // The second entry from the top of the stack being NavActivity shows details opened above
        // the main screen, not in its place, and the message lists every stacked activity, marking
        // finishing ones with (f).
        assertTrue(String.join(" -> ", d.chain) + " " + d.stack.stream().map(s -> s.activity().getClass().getSimpleName() + (s.activity().isFinishing() ? "(f)" : "")).collect(java.util.stream.Collectors.joining(",")), d.stack.get(d.stack.size() - 2).activity() instanceof NavActivity);
        assertEquals("film-PaperLantern-0000", top.getIntent().getStringExtra("arg_memid"));
        // a link that starts one of the app's screens is read as it starts
        top.startActivity(NavActivity.Companion.intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://obmevio.me/mneme/d/film-MapSparrows-00000")));
        d.runUntil(NavActivity.class, 5_000);
        // Navigation.memid holds the id read from the second link once NavActivity has started.
        assertEquals("film-MapSparrows-00000", Navigation.memid);
    }

    @Test
    public void bottomNavigationOpensASectionAndLogoutReturnsToSignIn() throws Exception {
        Driver d = new Driver();
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        d.runUntil(NavActivity.class, 20_000);
        // Two more seconds let the bottom navigation and the drawer finish setting up before they
        // are used.
        d.runUntil(null, 2_000);
        Activity nav = d.top();
        BottomNavigationView bNav = ((NavActivity) nav).getBNav();
        bNav.setSelectedItemId(R.id.nav_library);
        d.runUntil(LibraryActivity.class, 5_000);
        assertTrue(String.join(" -> ", d.chain) + " / " + d.top(), d.top() instanceof LibraryActivity);
        // Finishing the library returns to NavActivity, whose drawer the logout step reads next.
        d.top().finish();
        d.runUntil(null, 500);
        assertTrue(d.top() instanceof NavActivity);

        // the drawer's "logout" item, as a tap on it reaches the app
        Field field = AbstractActivity.class.getDeclaredField("drawer");
        field.setAccessible(true);
        Drawer drawer = (Drawer) field.get(nav);
        IDrawerItem logout = drawer.getDrawerItem("logout");
        assertNotNull("drawer has logout", logout);
        // The listener gets a null view and the item's position, as a tap passes them, and logout
        // must end on StartupActivity.
        drawer.getOnDrawerItemClickListener().onItemClick(null, drawer.getPosition(logout), logout);
        assertTrue(String.join(" -> ", d.chain), d.runUntil(StartupActivity.class, 5_000) instanceof StartupActivity);
    }

    /** The view showing this text, shown or not (the drawer is closed). */
    static View find(View v, String text) {
        // contentEquals compares the CharSequence itself, so text that is not a plain String still
        // matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // The search is depth-first in child order and returns the first match, or null when
            // no view in the tree has exactly this text.
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
