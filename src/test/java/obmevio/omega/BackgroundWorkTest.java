/*
 * Drives the app under Robolectric against a local test server, started fresh for each test with a
 * returning user, and checks work the device does away from the visible screens: a details page's
 * QR code, notifications posted from a data push, push-token registration, and TV preview channels
 * filled after BOOT_COMPLETED. Each test pumps the app through a Driver with until(), which steps
 * it until a condition holds or a deadline passes. It then asserts on state read back from Android
 * services or from the server itself. The TV tests share bootedTv(), which signs in, broadcasts
 * the boot and waits until the provider's programs match what tracked() and answer() compute from
 * the server's tracker answers.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import obmevio.omega.model.Mem;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.sebebe.ConnectorHttp;
import obmevio.omega.sebebe.Function;
import obmevio.omega.sebebe.Person;
import obmevio.omega.tv.utils.SharedPreferencesHelper;
import obmevio.omega.utils.Helpers;
import standin.StandInServer;

/**
 * What the device runs in the background: WorkManager's work (the details' QR code, job 5; a push,
 * job 14) and, on a TV, the jobs BOOT_COMPLETED schedules filling the home screen's channels (job 25).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    /**
     * Robolectric qualifiers for a landscape television screen; tests configured with them run as
     * a TV device.
     */
    private static final String TV = "w960dp-h540dp-land-television-mdpi";
    /**
     * Port 0 lets the server choose a free port, so its address is read from server.url() and
     * never fixed.
     */
    private StandInServer server;

    /**
     * Runs before every test, so each test gets a fresh server and a session set up for a
     * returning user at that server's URL.
     */
    @Before
    public void serverAndReturningUser() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
    }

    @After
    public void stopServer() {
        // JUnit runs this even when the test fails, so no server outlives its test.
        server.stop();
    }

    /**
     * Opens a details link through the startup activity and waits for the posters pager's first
     * page to show its QR code. It then decodes the code from the image's pixels and checks the
     * text it carries.
     */
    @Test
    public void theDetailsPostersPagerShowsTheFilmsQrCodePage() throws Exception {
        Driver d = new Driver();
        d.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://obmevio.me/mneme/d/film-PaperLantern-0000"))
                .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class));
        // A one-slot array lets the lambda, which may capture only effectively final locals, hand
        // the found view out.
        ImageView[] code = new ImageView[1];
        until(d, 30_000, () -> {
            if (!(d.top() instanceof DetailsActivity)) return false;
            ViewPager2 posters = d.top().findViewById(R.id.postersFlipper);
            // ViewPager2 holds its pages in an inner RecyclerView, its first child; the holder for
            // position 0 is null until that page has been laid out, which keeps the wait going.
            RecyclerView.ViewHolder page = ((RecyclerView) posters.getChildAt(0)).findViewHolderForAdapterPosition(0);
            if (page == null) return false;
            posters.setCurrentItem(0, false); // the user swipes back to the first page
            code[0] = page.itemView.findViewById(R.id.qrcode);
            // The image arrives later than the page, so the condition holds only once a drawable
            // has been set.
            return code[0].getDrawable() != null;
        });
        assertNotNull("the QR code page shows an image", code[0]);
        // The drawable is cast to BitmapDrawable, and its pixels are copied into one ARGB int per
        // pixel with a stride of the bitmap's width, the layout RGBLuminanceSource reads.
        Bitmap bitmap = ((BitmapDrawable) code[0].getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the luminance into black and white for QRCodeReader; decode throws
        // when no code is found, which fails the test.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("https://app.example/d/film-PaperLantern-0000;referral/user-AliceMorrow-00001", text);
    }

    /**
     * Reaches the navigation screen, hands the messaging service a data message asking for one
     * notification, and checks that tapping the posted notification opens details of the item
     * named in the server's notifications answer.
     */
    @Test
    public void aNotificationsPushPostsTheNotificationThatOpensTheItemsDetails() throws Exception {
        Driver d = new Driver();
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        assertTrue(d.runUntil(NavActivity.class, 20_000) instanceof NavActivity);
        // what Firebase Messaging hands the app's service when a data message arrives
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("omega@fcm.googleapis.com").addData("$notifications", "{\"limit\":1}").build());
        // Robolectric's shadow of the manager records each posted notification, and the waits
        // below read that record.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        until(d, 15_000, () -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Exactly one notification, matching the limit of 1 in the push's data.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        // The notification's text is the item's title, which the title view of the opened details
        // is compared with below.
        String item = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();

        // Sending the content PendingIntent is what a tap on the notification does.
        n.contentIntent.send();
        // Waits for the title as well as the activity, since details can be on top before its data
        // has loaded.
        until(d, 20_000, () -> d.top() instanceof DetailsActivity && d.texts().contains(item));
        assertTrue(String.join(" -> ", d.chain), d.top() instanceof DetailsActivity);
        assertEquals(item, ((TextView) d.top().findViewById(R.id.title)).getText().toString());
        // the item of the answer's message
        String object = null;
        // Makes the same call the push asked for directly against the server; when several entries
        // carry an object field, the last one is kept.
        for (JsonNode e : answer(Function.call("notifications").p("limit", 1))) if (e.has("object")) object = e.path("object").asText();
        // The details activity must have been started with that item's id in its arg_memid extra.
        assertEquals(object, d.top().getIntent().getStringExtra("arg_memid"));
    }

    /**
     * Hands over one token while nobody is signed in and one after sign-in, and checks through the
     * server's dump of the person that each reaches the server as an FCM send URL.
     */
    @Test
    public void aNewPushTokenIsRegisteredForTheSignedInPerson() {
        // a token that arrives while nobody is signed in yet is registered once somebody is
        Person.IAM = null;
        // With Person.IAM cleared, no signed-in person exists when this token arrives.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        Driver d = new Driver();
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        assertTrue(d.runUntil(NavActivity.class, 20_000) instanceof NavActivity);
        until(d, 10_000, () -> server.dump("user-AliceMorrow-00001").contains("https://fcm.googleapis.com/fcm/send/token-1"));
        // until() returns silently on timeout, so the condition is asserted again to fail the test
        // when it never held.
        assertTrue(server.dump("user-AliceMorrow-00001").contains("https://fcm.googleapis.com/fcm/send/token-1"));
        // what Firebase Messaging calls when it hands the app a new token
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        String sent = "https://fcm.googleapis.com/fcm/send/token-2";
        until(d, 10_000, () -> server.dump("user-AliceMorrow-00001").contains(sent));
        assertTrue(server.dump("user-AliceMorrow-00001").contains(sent));
    }

    /**
     * After a boot the three channels must have the expected names and all be browsable. A second
     * boot broadcast must leave both the names and each channel's sorted program titles unchanged,
     * so a resync neither duplicates nor drops programs.
     */
    @Test
    @Config(qualifiers = TV)
    public void bootCompletedFillsThreePreviewChannelsWithTheTrackersProgramsAndASecondSyncKeepsThem() throws Exception {
        Driver d = bootedTv();
        // Channel id to sorted titles, kept for comparison after the second sync.
        Map<Long, List<String>> first = programs();
        assertEquals(List.of("Movie releases", "New TV series", "New seasons"), channels(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(List.of("1", "1", "1"), channels(TvContract.Channels.COLUMN_BROWSABLE));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // No condition is given, so this steps for the full five seconds and the second sync has
        // time to finish.
        d.runUntil(null, 5_000);
        assertEquals(List.of("Movie releases", "New TV series", "New seasons"), channels(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(first, programs());
    }

    /**
     * Marks one channel not browsable and waits until its programs have left the provider and the
     * app's stored movies for it are empty, while the other channels keep theirs.
     */
    @Test
    @Config(qualifiers = TV)
    public void aChannelTheUserHidesFromTheHomeScreenLosesItsPrograms() throws Exception {
        Driver d = bootedTv();
        Map<Long, List<String>> before = programs();
        // TreeMap keys are ordered, so this is the lowest channel id.
        long hidden = before.keySet().iterator().next();
        // the user removes the channel from the home screen: the system marks it not browsable
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_BROWSABLE, 0);
        RuntimeEnvironment.getApplication().getContentResolver().update(TvContract.buildChannelUri(hidden), values, null, null);
        until(d, 10_000, () -> !programs().containsKey(hidden)
                && SharedPreferencesHelper.Companion.readMovies(RuntimeEnvironment.getApplication(), hidden).isEmpty());
        // Every channel except the hidden one must be exactly as before.
        before.remove(hidden);
        assertEquals(before, programs());
        assertTrue(SharedPreferencesHelper.Companion.readMovies(RuntimeEnvironment.getApplication(), hidden).isEmpty());
    }

    /** A TV device with a session from an earlier sign-in, booted: its three channels are filled from tracker. */
    private Driver bootedTv() throws Exception {
        // Makes the device a TV before the Driver is created.
        Driver.tvDevice();
        Driver d = new Driver();
        // Clears installation state, so the session below reuses no cookie from another test's
        // server.
        Driver.newInstall(); // no cookie of another run's server
        // Signs in a local Firebase user and connects with its ID token directly, not through the
        // app's screens; the error callback does nothing, so a failed connect shows only as the
        // latch timing out.
        FirebaseAuth.getInstance().signInLocalUser();
        String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
        CountDownLatch signedIn = new CountDownLatch(1);
        ConnectorHttp.connect("firebase", token, "obmevio.omega", 88, "2.2.1", null, false, false,
                person -> signedIn.countDown(), e -> { });
        // Waits up to ten seconds for the success callback to count the latch down.
        assertTrue(signedIn.await(10, TimeUnit.SECONDS));

        // The app answers this broadcast by scheduling its channel work.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The stored subscriptions are the app's channels; three are expected, one for each
        // preview channel.
        until(d, 20_000, () -> SharedPreferencesHelper.Companion.readSubscriptions(RuntimeEnvironment.getApplication()).size() == 3);
        Map<Long, List<String>> tracked = new TreeMap<>();
        for (Mem channel : SharedPreferencesHelper.Companion.readSubscriptions(RuntimeEnvironment.getApplication())) {
            // Each stored channel records the server query that feeds it (whereId) and its
            // provider channel id. A channel with no tracked labels is left out because programs()
            // has no entry for a channel without programs.
            List<String> labels = tracked(channel.string("whereId", ""));
            if (!labels.isEmpty()) tracked.put(channel.asLong("channelId"), labels);
        }
        assertFalse(tracked.isEmpty());
        // Waits until the provider holds exactly the titles the server's tracker gives for each
        // channel.
        until(d, 20_000, () -> programs().equals(tracked));
        assertEquals(tracked, programs());
        // each channel's sync over: its job scheduled again, watching the channel
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // A pending job with trigger content URIs watches a channel, so a count of three means the
        // job of every channel has been scheduled again after its sync.
        until(d, 10_000, () -> scheduler.getAllPendingJobs().stream().filter(j -> j.getTriggerContentUris() != null).count() == 3);
        d.step();
        return d;
    }

    /** Steps the driver until the condition holds, for up to millis. */
    private static void until(Driver d, long millis, BooleanSupplier done) {
        // The deadline is wall-clock time. The condition is checked before each step, and the loop
        // ends on success or timeout without failing, so callers assert afterwards.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) d.step();
    }

    /** The provider's preview programs by channel: their titles, sorted. */
    private static Map<Long, List<String>> programs() {
        // A TreeMap keeps channels in id order, so printed maps are predictable; map equality does
        // not depend on order.
        Map<Long, List<String>> out = new TreeMap<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TvContract.PreviewPrograms.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // Groups each row's title under its channel id and creates the list at that
                // channel's first row.
                out.computeIfAbsent(c.getLong(c.getColumnIndex(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)), k -> new ArrayList<>())
                        .add(c.getString(c.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE)));
            }
        }
        // Sorting the titles makes comparisons independent of the provider's row order.
        out.values().forEach(Collections::sort);
        return out;
    }

    /**
     * Returns one column of every channel row as strings, in the provider's order; the BROWSABLE
     * column comes back as "1" or "0", as the asserts compare.
     */
    private static List<String> channels(String column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TvContract.Channels.CONTENT_URI, new String[]{column}, null, null, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /**
     * The labels of the items the server's tracker gives for this where (those with a picture),
     * sorted; a season stands as its serial after its number, as the app titles it.
     */
    private static List<String> tracked(String where) throws Exception {
        // Asks for up to 100 tracker entries for this where.
        JsonNode answer = answer(Function.call("tracker").p("limit", 100).p("where", where));
        TreeSet<String> labels = new TreeSet<>();
        // A nested pass over the same answer: for each entry e, the entries p whose ID equals e's
        // ob field are what e points at. Only those that also have the p field and the further
        // required key are counted.
        for (JsonNode e : answer) {
            for (JsonNode p : answer) {
                if (p.has("p") && p.path("ID").asText().equals(e.path("ob").asText()) && p.has("J_idf4PaR7WBF8v-z2zaxA")) {
                    // seasonNumber gives the number part of a label, or null. With a serial object
                    // and number "2 " and the serial's label "Show", the label becomes "2 Show".
                    // With no number it is the serial's label alone, and without a serial object
                    // it is p's own label.
                    String label = p.path("SeBoOFVlTXWzqIWlwlJWpQ").asText(), number = Helpers.seasonNumber(label);
                    JsonNode serial = p.path("aRCfIBjVTvGU8MqqKbSshw");
                    labels.add(!serial.isObject() ? label : number == null ? serial.path("SeBoOFVlTXWzqIWlwlJWpQ").asText()
                            : number.trim() + " " + serial.path("SeBoOFVlTXWzqIWlwlJWpQ").asText());
                }
            }
        }
        // The TreeSet has dropped duplicates and sorted the labels, matching the sorted titles
        // from programs().
        return new ArrayList<>(labels);
    }

    /** The server's answer to a call, as the session asks it. */
    private static JsonNode answer(Function call) throws Exception {
        // Executes the call synchronously and closes the response after reading it; the body is
        // parsed into a JSON tree, which callers iterate as a list of entries.
        try (Response r = call.httpCall().execute()) {
            return Json.INSTANCE.getMapper().readTree(r.body().string());
        }
    }
}
