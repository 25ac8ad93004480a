/*
 * Robolectric tests of nearby sharing between the app's room, reached through
 * App.Companion.room(), and a second NearbyRoomImpl the test creates as the peer device. connect
 * starts the app and makes the peer advertise under the BORIS identity. It then taps share_nearby
 * and answers both code dialogs with one button, checking that they show the same four-digit code.
 * Messages are observed through the lines the rooms log under NearbyRoomImpl.TAG, and stored
 * recommendations through NearbyDb's items dao. until steps the Driver for up to 15 s per
 * condition, so a wait that times out leaves the following assertion to fail.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.nearby.connection.Payload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import obmevio.omega.model.Mem;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.nearby.Item;
import obmevio.omega.pages.nearby.NearbyDb;
import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.sebebe.Person;
import standin.StandInServer;

/** Job 15: sharing with a peer nearby, the app's room on one side and a second NearbyRoomImpl (Boris's device) on the other. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /**
     * ALICE is the sender expected on recommendations from this app's side; BORIS is the identity
     * the peer device runs as.
     */
    private static final String ALICE = "user-AliceMorrow-00001", BORIS = "user-BorisLind-0000001";
    /**
     * FILM is shared from this app; OTHER is the film the peer recommends back.
     */
    private static final String FILM = "film-PaperLantern-0000", OTHER = "film-QuietBells-000000";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Driver d;

    @Before
    public void serverAndReturningUser() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
        // Bluetooth and location permissions are granted on the application's shadow before any
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aFilmSharedFromTheDetailsReachesThePeerAndThePeersRecommendationIsStoredAndShown() {
        // BUTTON_POSITIVE accepts the code on both sides, and sharing starts only once both rooms
        // report open.
        NearbyRoomImpl peer = connect(DialogInterface.BUTTON_POSITIVE);
        until(() -> App.Companion.room().isOpen() && peer.isOpen());
        Activity details = details();
        // The two share buttons each send one message, strongly false and then strongly true, so
        // the logged payloads must be exactly these two in that order.
        details.findViewById(R.id.shareAction).performClick();
        details.findViewById(R.id.strongShareAction).performClick();
        until(() -> received().size() == 2);
        assertEquals(List.of(recommended(FILM, ALICE, false), recommended(FILM, ALICE, true)), received());

        // Boris recommends a film back; one sent on behalf of another person is dropped
        peer.send(Payload.fromBytes(recommended(OTHER, "user-CleoMarsh-0000001", true).getBytes()));
        // Stored items are keyed as the object id, a dot and the sender id, so checking OTHER with
        // each sender's id shows which message was kept.
        peer.send(Payload.fromBytes(recommended(OTHER, BORIS, true).getBytes()));
        until(() -> stored().contains(OTHER + "." + BORIS));
        assertFalse(stored().contains(OTHER + ".user-CleoMarsh-0000001"));
        details.finish();
        // Finishing details returns to NavActivity, where nearby_received is waited on until it
        // becomes visible.
        View received = d.runUntil(NavActivity.class, 5_000).findViewById(R.id.nearby_received);
        until(() -> received.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, received.getVisibility());
        received.performClick();
        // The list has one entry, since the dropped message adds none. The entry is the film's
        // title and the sender's name joined by an em dash.
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, list.getItems().length);
        assertEquals("Harbor of Quiet Bells \u2014 Boris Lind", list.getItems()[0].toString());
        // Picking the entry must open DetailsActivity for OTHER, passed as arg_memid.
        list.clickOnItem(0);
        assertEquals(OTHER, d.runUntil(DetailsActivity.class, 5_000).getIntent().getStringExtra("arg_memid"));
    }

    @Test
    public void aConnectionTheUserRefusesLeavesTheDetailsWithoutShareButtons() {
        // BUTTON_NEGATIVE refuses on both sides. After a second neither room is open, and the
        // details page hides shareAction.
        NearbyRoomImpl peer = connect(DialogInterface.BUTTON_NEGATIVE);
        d.runUntil(null, 1_000);
        assertFalse(App.Companion.room().isOpen() || peer.isOpen());
        assertEquals(View.GONE, details().findViewById(R.id.shareAction).getVisibility());
    }

    /** Boris's device advertises; the user turns sharing on, and both answer the code's dialog as given. */
    private NearbyRoomImpl connect(int button) {
        // A new Driver is built here because setup only starts the server and the user; the chain
        // begins at StartupActivity.
        d = new Driver();
        d.start(new Intent(app, StartupActivity.class));
        assertTrue(d.runUntil(NavActivity.class, 20_000) instanceof NavActivity);
        NearbyRoomImpl peer = new NearbyRoomImpl(app);
        PeerScreen screen = new PeerScreen();
        // the process has one Person: it stands as Boris while his device advertises its name
        Mem alice = Person.IAM;
        // Person.IAM is swapped only around onResume and startAdvertising, and restored before
        // share_nearby is tapped, so the app's own side still runs as the signed-in user.
        Person.IAM = Mem.Companion.of(BORIS);
        peer.onResume(screen);
        peer.startAdvertising(screen);
        Person.IAM = alice;
        d.top().findViewById(R.id.share_nearby).performClick();
        // Two dialogs are expected, one from each room. Each message is read before its button is
        // clicked, then both must match the pattern and equal each other.
        until(() -> ShadowDialog.getShownDialogs().size() == 2);
        List<String> codes = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            codes.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            ((AlertDialog) dialog).getButton(button).performClick();
        }
        assertTrue(codes.get(0), codes.get(0).matches("Does the code \\d{4} match the one on the other device\\?"));
        assertEquals(codes.get(0), codes.get(1));
        return peer;
    }

    /** The film's details page, as the share FABs show it. */
    private Activity details() {
        // The details are opened through DetailsActivity's companion show from the current top
        // activity, waiting up to 5 s.
        DetailsActivity.Companion.show(d.top(), FILM);
        return d.runUntil(DetailsActivity.class, 5_000);
    }

    private static String recommended(String id, String by, boolean strongly) {
        // For id f, by u and strongly true this yields
        // {"$recommended":{"id":"f","by":"u","strongly":true}}, with strongly written as a bare
        // JSON boolean.
        return "{\"$recommended\":{\"id\":\"" + id + "\",\"by\":\"" + by + "\",\"strongly\":" + strongly + "}}";
    }

    /** The messages the rooms' PayloadCallbacks received, as they log them. */
    private static List<String> received() {
        List<String> out = new ArrayList<>();
        // Only onPayloadReceived lines count. The regex keeps the text between "data=" and ",
        // payload=", so "...data=X, payload=Y" gives X. Log order is kept, which the ordered
        // two-message assertion relies on.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(NearbyRoomImpl.TAG)) {
            if (l.msg.startsWith("onPayloadReceived")) out.add(l.msg.replaceAll(".*data=(.*), payload=.*", "$1"));
        }
        return out;
    }

    private List<String> stored() {
        List<String> ids = new ArrayList<>();
        // Every stored item is read through NearbyDb's itemsDao and only its id is kept, in the
        // order the dao returns.
        for (Item item : NearbyDb.Companion.get(app).itemsDao().all()) ids.add(item.getId());
        return ids;
    }

    private void until(BooleanSupplier done) {
        // The condition is checked before each step, and the loop returns quietly after 15 s.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) d.step();
    }

    /** The peer device's screen, over which its room shows the code's dialog. */
    static class PeerScreen extends ContextThemeWrapper implements OnMessage {
        PeerScreen() {
            super(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        }

        @Override public void discoverStarted() { }
        @Override public void discoverStopped() { }
        @Override public void advertiseStarted() { }
        @Override public void advertiseStopped() { }
    }
}
