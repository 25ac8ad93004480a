/*
 * Drives the catalog screen against a local server started for each test from a JSON data file,
 * with a returning user signed in through Driver. Tests reach the catalog from the main screen's
 * bottom navigation or through CatalogActivity.Companion.show. They read the tab titles with tabs
 * and a tab's cards with page. A failing call is simulated by naming it in the static
 * StandInServer.down set, which stop clears so it cannot carry into the next test.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obmevio.omega.model.Mem;
import obmevio.omega.pages.catalog.CatalogActivity;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.navigation.NavActivity;
import standin.StandInServer;

/** Job 4: the catalog's tabs from catalog, each tab's page the catalog of its next, a leaf opening its details. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    static final String FILM = "GRtou1sGQr-n88G1RkVxRQ", ALL = "nS4034FKAwIG0M_AXL9XQw";
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        // Points the app at this server's url, signs out and marks the first runs as done, so
        // signIn lands on the main screen.
        Driver.returningUser(server.url());
        // Waits up to 20 s for the main screen, then 1 s more for it to load.
        d = Driver.signIn(1_000);
    }

    @After
    public void stop() {
        // The set is static and outlives the server, so it is emptied before the server stops.
        StandInServer.down.clear();
        server.stop();
    }

    static List<String> tabs(FragmentActivity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) out.add(tabs.getTabAt(i).getText().toString());
        return out;
    }

    /** The cards of the page shown in tab i. */
    static RecyclerView page(Driver d, int i) {
        ((TabLayout) d.top().findViewById(R.id.tabs)).getTabAt(i).select();
        // With no wanted class, runUntil never stops early, so the selected page always gets the
        // full 2.5 s to load.
        d.runUntil(null, 2_500);
        // Tab pages are child fragments of the activity's fragments; the selected page is found as
        // the one that is both resumed and visible to the user.
        for (Fragment g : ((FragmentActivity) d.top()).getSupportFragmentManager().getFragments())
            for (Fragment f : g.getChildFragmentManager().getFragments())
                if (f.isResumed() && f.getUserVisibleHint()) return f.getView().findViewById(R.id.cardsGridView);
        throw new AssertionError("no page " + i);
    }

    @Test
    public void freeToWatchTabsPageTheirNextAndALeafOpensItsDetails() {
        ((NavActivity) d.top()).getBNav().setSelectedItemId(R.id.nav_free_to_watch);
        FragmentActivity catalog = (FragmentActivity) d.runUntil(CatalogActivity.class, 5_000);
        d.runUntil(null, 2_000);
        // the genres and countries of the free films only
        assertEquals(List.of("drama", "comedy", "United States", "Russia"), tabs(catalog));
        RecyclerView drama = page(d, 0);
        assertEquals("of three dramas one is free", 1, drama.getAdapter().getItemCount());
        assertEquals(2, page(d, 2).getAdapter().getItemCount());
        RecyclerView comedy = page(d, 1);
        // Position 0 is already laid out after page's wait; clicking it opens that film's details.
        comedy.findViewHolderForAdapterPosition(0).itemView.performClick();
        DetailsActivity details = (DetailsActivity) d.runUntil(DetailsActivity.class, 5_000);
        // The details screen gets the film as JSON in its arg_mem extra; parsing it back checks
        // which film was opened.
        assertEquals("film-NorthStatic-00000", Mem.Companion.json(details.getIntent().getStringExtra("arg_mem")).id());

        // the whole catalog, as the partial navigation opens it
        CatalogActivity.Companion.show(details, FILM, ALL);
        catalog = (FragmentActivity) d.runUntil(CatalogActivity.class, 5_000);
        d.runUntil(null, 2_000);
        assertTrue(tabs(catalog).toString(), tabs(catalog).containsAll(List.of("drama", "mystery", "documentary", "France")));
        // Drama is found by name because the full catalog's tab order is not asserted; all three
        // dramas show here, against one on the free page.
        assertEquals(3, page(d, tabs(catalog).indexOf("drama")).getAdapter().getItemCount());
    }

    @Test
    public void anUnknownSubjectIsNotCalledEmptyAndAFailingCatalogShowsItsError() {
        // the server refuses the subject (404): a failed page, not an empty one
        CatalogActivity.Companion.show(d.top(), "catalog", FILM, ALL, "subj-Unknown-000000000", "Unknown");
        d.runUntil(CatalogActivity.class, 5_000);
        d.runUntil(null, 2_000);
        assertEquals(List.of("Unknown"), tabs((FragmentActivity) d.top()));
        assertTrue(Driver.texts(d.top()).toString(), !Driver.texts(d.top()).contains("Nothing here yet"));

        // From here the catalog call fails, so the catalog opened next gets no tabs from the
        // server.
        StandInServer.down.add("catalog");
        CatalogActivity.Companion.show(d.top(), FILM, ALL);
        d.runUntil(null, 3_000);
        assertTrue(Driver.texts(d.top()).toString(), Driver.texts(d.top()).contains("Connection error. Please try again."));
        assertTrue(!tabs((FragmentActivity) d.top()).contains("drama"));
    }
}
