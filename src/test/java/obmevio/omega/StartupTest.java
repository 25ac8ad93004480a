/*
 * Signs out before each test, then points the backend property at something whoami cannot get a
 * good answer from: a loopback port with no listener, or a local HttpServer that answers 500 to
 * every request. signIn starts StartupActivity and steps the Driver until "Sign-in failed" appears
 * or ten seconds pass. assertFailureShown then checks that the app stayed on StartupActivity with
 * the retry and sign-in buttons visible and that the chain stopped after KickoffActivity.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1's failure paths: sign-in that cannot reach whoami offers retry and sign-in again. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void withNoServerSignInFailsWithRetryAndSignInButtons() {
        // Port 9 is expected to have no listener, so whoami cannot be reached at all.
        System.setProperty("obmevio.backend", "http://127.0.0.1:9");
        assertFailureShown(signIn());
    }

    @Test
    public void whoamiAnsweringAnErrorFailsTheSameWay() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> {
            // A response length of -1 sends no body, so whoami gets a bare 500.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        refusing.start();
        try {
            System.setProperty("obmevio.backend", "http://127.0.0.1:" + refusing.getAddress().getPort());
            assertFailureShown(signIn());
        } finally {
            refusing.stop(0);
        }
    }

    private static Driver signIn() {
        Driver d = new Driver();
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && !d.texts().contains("Sign-in failed")) d.step();
        return d;
    }

    private static void assertFailureShown(Driver d) {
        assertTrue(d.top() instanceof StartupActivity);
        assertEquals(View.VISIBLE, d.top().findViewById(R.id.btn_retry).getVisibility());
        assertEquals(View.VISIBLE, d.top().findViewById(R.id.btn_sign_in).getVisibility());
        assertTrue(d.texts().toString(), d.texts().contains("Sign-in failed"));
        // The exact chain shows that no screen beyond KickoffActivity opened after the failure.
        assertEquals("StartupActivity -> KickoffActivity", String.join(" -> ", d.chain));
    }
}
