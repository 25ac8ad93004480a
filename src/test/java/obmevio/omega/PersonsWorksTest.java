/*
 * Robolectric tests, on DetailsTest's PHONE qualifiers, that open a film's details, scroll to
 * crafts_view and tap a person's name to reach PersonsWorksActivity. They then read its TabLayout
 * and the cards under its ViewPager2. details, scroll and tap are DetailsTest's helpers, and tabs
 * collects the tab titles in display order. The failure case takes the relations endpoint down
 * through StandInServer.down, then clears it and recovers through the Retry button.
 */
package obmevio.omega;

import static obmevio.omega.DetailsTest.details;
import static obmevio.omega.DetailsTest.scroll;
import static obmevio.omega.DetailsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.persons.PersonsWorksActivity;
import standin.StandInServer;

/** Job 10: a craft's person on the details opens their works, one tab per craft, on the clicked craft. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = DetailsTest.PHONE)
public class PersonsWorksTest {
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

    /** The person's row under the film's crafts, tapped as a user does once scrolled down to it. */
    private void works(String film, String person) {
        // The page is scrolled to crafts_view's top before the name is tapped, as a user would
        // reach that row. Then 3 s are allowed for the activity and 2 s more for its content.
        details(d, film);
        scroll(d, d.top().findViewById(R.id.crafts_view).getTop());
        tap(d, TextView.class, person);
        d.runUntil(PersonsWorksActivity.class, 3_000);
        d.runUntil(null, 2_000);
    }

    private List<String> tabs() {
        TabLayout tabs = d.top().findViewById(R.id.tabs);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) out.add(tabs.getTabAt(i).getText().toString());
        return out;
    }

    @Test
    public void aDirectorOpensTheirWorksGroupedByCraftOnTheDirectorTab() {
        works("film-MapSparrows-00000", "Mara Venn"); // she directs it and stars in four others
        // Starring comes first with four works against one directed, yet the pager must start at
        // index 1, the Director tab for the craft that was clicked.
        assertEquals("most works first", List.of("Starring", "Director"), tabs());
        assertEquals(1, ((ViewPager2) d.top().findViewById(R.id.pager)).getCurrentItem());
        assertTrue(d.texts().toString(), Driver.titles(d.top().getWindow().getDecorView()).contains("A Map for Sparrows"));

        ((TabLayout) d.top().findViewById(R.id.tabs)).getTabAt(0).select();
        // After tab 0 is selected and given a second, the Starring titles are compared as a full
        // ordered list, so both count and order matter.
        d.runUntil(null, 1_000);
        assertEquals("newest premiere first", List.of("Seven Minutes to Noon", "The Paper Lantern", "The Velvet Ledger", "Lighthouse Division"),
                Driver.titles(d.top().getWindow().getDecorView()));

        // Clicking that card must open details for the same film, passed as arg_memid.
        Driver.card(d.top().getWindow().getDecorView(), "The Paper Lantern").performClick();
        assertTrue(String.join(" -> ", d.chain), d.runUntil(DetailsActivity.class, 3_000) instanceof DetailsActivity);
        assertEquals("film-PaperLantern-0000", d.top().getIntent().getStringExtra("arg_memid"));
    }

    @Test
    public void failedWorksOfferARetryThatLoadsThem() {
        details(d, "film-QuietBells-000000");
        // relations is taken down only after the details have loaded, so only the works request
        // fails.
        StandInServer.down.add("relations");
        scroll(d, d.top().findViewById(R.id.crafts_view).getTop());
        tap(d, TextView.class, "Ilse Okafor");
        d.runUntil(PersonsWorksActivity.class, 3_000);
        d.runUntil(null, 1_500);
        assertTrue(d.texts().toString(), d.texts().contains("Connection error. Please try again."));
        // A failed load builds no tabs at all.
        assertEquals(List.of(), tabs());

        // down is cleared before Retry so the repeated request succeeds; the works then arrive
        // under a single Director tab.
        StandInServer.down.clear();
        tap(d, Button.class, "Retry");
        assertEquals(List.of("Director"), tabs());
        assertTrue(d.texts().toString(), Driver.titles(d.top().getWindow().getDecorView()).containsAll(List.of("The Paper Lantern", "Harbor of Quiet Bells", "The Glass Orchard")));
    }
}
