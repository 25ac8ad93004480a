/*
 * Tests the settings tiles on the TV browse screen's page 601, each found by its IconItem id. tile
 * 1 opens SettingsActivity, where pick changes a list preference through its dialog, and the app
 * restarts through BootActivity. tile 3 signs out and tile 4 empties the HTTP cache. Driver.chain
 * records the activities started, which the tests use to wait for a restart or sign-in. A local
 * server is started before each test and stopped after it.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import obmevio.omega.sebebe.ConnectorHttp;
import obmevio.omega.sebebe.Person;
import obmevio.omega.tv.SettingsActivity;
import obmevio.omega.tv.TvActivity;
import obmevio.omega.tv.TvBrowse;
import obmevio.omega.tv.presenter.IconItem;
import standin.StandInServer;

/** TV job 23: the settings tiles on the browse screen's last page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvUser.TV)
public class TvSettingsTest {
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
        d = TvUser.boot();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Clicks the settings page's tile with this id (SettingsPageFragment's SETTINGS, LOGOUT, RESET_CACHE). */
    private void tile(int id) {
        Fragment page = TvUser.header(d, TvUser.fragment(d, TvBrowse.class), 601);
        TvUser.click(d, page.getView(), item -> item instanceof IconItem && ((IconItem) item).getId() == id);
    }

    /** Picks an entry of a list preference, as in its dialog. */
    private void pick(String preference, String entry) {
        TvUser.press(d, preference);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are compared by String.valueOf, and the matching child is clicked at its own
            // position.
            if (entry.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(list.getChildAt(i), i, i);
        }
        // Lets the chosen value apply before the test checks for a restart.
        d.runUntil(null, 500);
    }

    @Test
    public void countryAndLanguageAreStoredAndShownAfterTheNextWhoami() {
        tile(1);
        d.runUntil(SettingsActivity.class, 2_000);
        assertTrue(d.texts().toString(), d.texts().containsAll(java.util.List.of("Country", "USA", "Language", "English")));
        pick("Country", "Russia");
        // A new country restarts the app: the wait ends when a BootActivity comes after
        // SettingsActivity in the chain and the browse screen is back.
        TvUser.until(d, () -> d.top() instanceof TvActivity && d.chain.lastIndexOf("BootActivity") > d.chain.indexOf("SettingsActivity"), 10_000);
        d.runUntil(null, 2_000);
        // After the restart's whoami, the stored country is the server's id for Russia.
        assertEquals("fN5DIstdTZCKrAuvgsUwSw", Person.country());

        tile(1);
        d.runUntil(SettingsActivity.class, 2_000);
        assertTrue(d.texts().toString(), d.texts().contains("Russia"));
        pick("Language", "Russian");
        // lastIndexOf, since the chain now holds two SettingsActivity entries.
        TvUser.until(d, () -> d.top() instanceof TvActivity && d.chain.lastIndexOf("BootActivity") > d.chain.lastIndexOf("SettingsActivity"), 10_000);
        d.runUntil(null, 2_000);
        assertEquals("UF7GYX1IS_yBtfxsaa7Slg", Person.language());
        // The user's record on the server holds the new language's id too.
        assertTrue(server.dump("user-AliceMorrow-00001").contains("\"q4iLKVYmSoibImJ_9kOqBQ\":\"UF7GYX1IS_yBtfxsaa7Slg\""));
    }

    @Test
    public void signOutReturnsToBootActivityWhichSignsInAgain() {
        // The chain's size before sign-out, so the sublist covers only the activities started
        // after it.
        int before = d.chain.size();
        tile(3);
        d.runUntil(null, 3_000);
        // signed out, BootActivity offers the sign-in picker again (whose stand-in signs in at once)
        assertEquals("[BootActivity, KickoffActivity, TvActivity]", d.chain.subList(before, before + 3).toString());
        // The user who signs in again is the same.
        assertEquals("user-AliceMorrow-00001", Person.id());
    }

    @Test
    public void resetCacheEmptiesTheCache() {
        // Opening page 303 writes its load into the cache, so the count is above zero.
        TvUser.header(d, TvUser.fragment(d, TvBrowse.class), 303); // the library page is kept in the cache
        assertTrue(cached() > 0);
        tile(4);
        // Read right after the click, which has run the app for half a second.
        assertEquals(0, cached());
    }

    private static int cached() {
        // Counts the rows of the functionCall table in ConnectorHttp.cache; try-with-resources
        // closes the cursor.
        try (Cursor c = ConnectorHttp.cache.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM functionCall", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
