/*
 * Drives the catalog's search view through a signed-in Driver against a StandInServer loaded from
 * data.json. It checks the suggestion cursor's count and title, then the results grid for a
 * submitted query, and that both open DetailsActivity for the chosen item. The @Before hook signs
 * in, switches the bottom navigation to the free-to-watch section, waits for CatalogActivity and
 * expands the toolbar's search action. suggest and results differ only in whether setQuery submits
 * the text. The @After hook clears the static StandInServer.down, so a service marked as down in
 * one test does not carry into the next.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.MenuItem;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obmevio.omega.model.Mem;
import obmevio.omega.pages.catalog.CatalogActivity;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.pages.search.SearchableActivity;
import standin.StandInServer;

/** Job 6: the catalog's search field: suggestions (search, limit 10), the results grid (limit 500), each opening details. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private StandInServer server;
    private Driver d;
    private SearchView search;

    @Before
    public void openTheCatalogsSearch() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        // The app is pointed at this server's url rather than a fixed address.
        Driver.returningUser(server.url());
        d = Driver.signIn(1_000);
        ((NavActivity) d.top()).getBNav().setSelectedItemId(R.id.nav_free_to_watch);
        // Catalog opens as its own activity after the bottom-navigation pick, and the following
        // run with no target class gives it time to load before the toolbar menu is looked up.
        d.runUntil(CatalogActivity.class, 5_000);
        d.runUntil(null, 1_000);
        MenuItem item = ((Toolbar) d.top().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding first puts the search view on screen as a tap on the action would, and the
        // test keeps this one view instance for every query.
        item.expandActionView();
        search = (SearchView) item.getActionView();
    }

    @After
    public void stop() {
        StandInServer.down.clear();
        server.stop();
    }

    private Cursor suggest(String text) {
        // Passing false only fills the field, which triggers the suggestion query without
        // submitting it, and the 1.5 second run gives that query time to fill the adapter's
        // cursor.
        search.setQuery(text, false);
        d.runUntil(null, 1_500);
        return search.getSuggestionsAdapter().getCursor();
    }

    private GridView results(String text) {
        // Passing true submits the text, which starts SearchableActivity, and the grid is then
        // found anywhere under that activity's decor view.
        search.setQuery(text, true);
        d.runUntil(SearchableActivity.class, 5_000);
        d.runUntil(null, 1_500);
        return AppRun.find(d.top().getWindow().getDecorView(), GridView.class);
    }

    @Test
    public void suggestionsAndResultsOpenTheirDetails() throws Exception {
        // "th" matches twelve items, but the suggestions stop at ten, and the results grid for the
        // same text later shows all twelve.
        assertEquals("ten of the twelve matches", 10, suggest("th").getCount());
        Cursor one = suggest("orchard");
        assertEquals(1, one.getCount());
        one.moveToFirst();
        // Column 1 of the suggestion cursor holds the title text.
        assertEquals("The Glass Orchard", one.getString(1));
        // a tap on the suggestion, as the drop-down hands it to the search view
        Method tap = SearchView.class.getDeclaredMethod("onItemClicked", int.class, int.class, String.class);
        tap.setAccessible(true);
        // Position 0 is the only suggestion, and the reflective call reaches SearchView's private
        // click handler because no drop-down is tapped here.
        tap.invoke(search, 0, 0, null);
        // A suggestion opens details by id alone in arg_memid, whereas a grid item below passes
        // the whole item as JSON in arg_mem.
        assertEquals("film-GlassOrchard-0000",
                d.runUntil(DetailsActivity.class, 5_000).getIntent().getStringExtra("arg_memid"));
        // Closing details returns to the catalog, so the same search view can submit the next
        // query.
        d.top().finish();
        d.runUntil(null, 500);

        GridView grid = results("th");
        assertEquals(12, grid.getAdapter().getCount());
        // a rotation keeps one results screen, its grid filled again
        d.recreate();
        d.runUntil(null, 1_500);
        assertEquals(1, ((FragmentActivity) d.top()).getSupportFragmentManager().getFragments().size());
        grid = AppRun.find(d.top().getWindow().getDecorView(), GridView.class);
        assertEquals(12, grid.getAdapter().getCount());
        Mem third = (Mem) grid.getAdapter().getItem(2);
        // The item at position 2 is read before the click, so the arg_mem JSON that details
        // receives can be parsed and compared with it by id.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        DetailsActivity details = (DetailsActivity) d.runUntil(DetailsActivity.class, 5_000);
        assertEquals(third.id(), Mem.Companion.json(details.getIntent().getStringExtra("arg_mem")).id());
    }

    @Test
    public void noMatchShowsNoneAndAFailingSearchItsError() {
        // A text with no match gives an empty cursor and an empty grid, with no error.
        assertEquals(0, suggest("zzqx").getCount());
        assertEquals(0, results("zzqx").getAdapter().getCount());
        d.top().finish();
        d.runUntil(null, 500);

        // With "search" in StandInServer.down, the test expects empty suggestions, an empty grid,
        // and the connection error message on the results screen.
        StandInServer.down.add("search");
        assertEquals(0, suggest("ma").getCount());
        assertEquals(0, results("ma").getAdapter().getCount());
        // The texts on screen are the failure message, so a miss shows everything that was
        // displayed.
        assertTrue(Driver.texts(d.top()).toString(), Driver.texts(d.top()).contains("Connection error. Please try again."));
    }
}
