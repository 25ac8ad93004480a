/*
 * Tests search on the TV, entered from the browse screen. openSearch boots, clicks the title's
 * search affordance, waits for SearchActivity and keeps its SearchFragment. type sets a query
 * without submitting it, waits for the result title that quotes it, and returns the labels of the
 * Mem cards shown. stop empties StandInServer.down, which one test fills to make the search call
 * fail.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obmevio.omega.tv.SearchActivity;
import obmevio.omega.tv.SearchFragment;
import obmevio.omega.tv.TvActivity;
import obmevio.omega.tv.TvBrowse;
import obmevio.omega.tv.VideoDetailsActivity;
import standin.StandInServer;

/** TV job 22: search from the browse screen's search button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvUser.TV)
public class TvSearchTest {
    private StandInServer server;
    private Driver d;
    private SearchFragment search;

    @Before
    public void openSearch() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
        d = TvUser.boot();
        TvUser.fragment(d, TvBrowse.class).getTitleViewAdapter().getSearchAffordanceView().performClick();
        d.runUntil(SearchActivity.class, 3_000);
        search = TvUser.fragment(d, SearchFragment.class);
    }

    @After
    public void stop() {
        StandInServer.down.clear();
        server.stop();
    }

    /** Types the text, as on the search bar's keyboard, and waits for the result row's title. */
    private List<String> type(String text) {
        search.setSearchQuery(text, false);
        // Both the results title and the nothing-found title quote the query, so this also ends on
        // no matches. Typing the same text twice in a row would pass at once on the old title.
        TvUser.until(d, () -> d.texts().stream().anyMatch(t -> t.contains("\"" + text + "\"")), 5_000);
        return TvUser.labels(search.getView());
    }

    @Test
    public void typedNamesShowMatchingCardsOneOpensItsDetailsAndNoMatchShowsNothingFound() {
        assertEquals("[The Glass Orchard]", type("glass").toString());
        assertTrue(d.texts().contains("Search results for \"glass\""));
        assertEquals("[The Paper Lantern, The Glass Orchard, The Velvet Ledger]", type("the").toString());
        // No match gives an empty list.
        assertEquals("[]", type("zzzz").toString());
        assertTrue(d.texts().contains("Nothing found for \"zzzz\""));

        type("lantern");
        TvUser.click(d, search.getView(), TvUser.mem("film-PaperLantern-0000"));
        d.runUntil(VideoDetailsActivity.class, 3_000);
        TvUser.until(d, () -> d.texts().contains("Where to watch"), 5_000);
        assertTrue(d.texts().toString(), d.texts().contains("The Paper Lantern"));
    }

    @Test
    public void aOneLetterQueryOrAFailingSearchShowsNothingFound() {
        // A one-letter query finds nothing, though "glass" matches a film.
        assertEquals("[]", type("g").toString());
        assertTrue(d.texts().contains("Nothing found for \"g\""));
        // With the search call refused, the screen shows the same nothing-found title.
        StandInServer.down.add("search");
        assertEquals("[]", type("glass").toString());
        assertTrue(d.texts().contains("Nothing found for \"glass\""));

        // The query is pending when Back closes the search; running 1.5 s lets the delay pass, and
        // the browse screen must still be on top.
        search.setSearchQuery("lantern", false); // and Back within the search's delay
        d.top().finish();
        d.runUntil(null, 1_500);
        assertTrue(d.top() instanceof TvActivity);
    }
}
