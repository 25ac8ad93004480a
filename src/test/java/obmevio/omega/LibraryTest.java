/*
 * Robolectric tests of the library screens, each signed in through Driver.signIn against a new
 * StandInServer. The user's own LibraryActivity is reached from NavActivity's bottom navigation,
 * and another person's through LibrariesFragment.onItemClick. ChronicleFragment's private
 * processItem is also called directly by reflection. Tab titles and a tab's RecyclerView come from
 * CatalogTest's helpers. Failures are provoked by adding an endpoint name to StandInServer.down,
 * which stop clears.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obmevio.omega.model.Mem;
import obmevio.omega.pages.ChronicleFragment;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.library.LibrariesFragment;
import obmevio.omega.pages.library.LibraryActivity;
import obmevio.omega.pages.navigation.NavActivity;
import standin.StandInServer;

/** Job 8: the person's chronicle (NewsFeed) and library (library-stream) tabs, and another person's. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
        d = Driver.signIn(1_000);
    }

    @After
    public void stop() {
        // down is static on StandInServer, so a downed library-stream would otherwise break
        // whichever test runs next.
        StandInServer.down.clear();
        server.stop();
    }

    /** Another person's library, opened as a card of LibrariesFragment opens it. */
    private FragmentActivity libraryOf(String person) {
        // The fragment is never attached; only its click handler runs, with a new View on the top
        // activity and a Mem made from the id alone.
        new LibrariesFragment().onItemClick(new View(d.top()), Mem.Companion.of(person));
        d.runUntil(LibraryActivity.class, 5_000);
        d.runUntil(null, 3_000);
        return (FragmentActivity) d.top();
    }

    private boolean shows(String text) {
        return Driver.texts(d.top()).contains(text);
    }

    @Test
    public void myChronicleAndLibraryTabsShowTheirCardsAndOpenDetails() {
        ((NavActivity) d.top()).getBNav().setSelectedItemId(R.id.nav_library);
        // Selecting nav_library must open LibraryActivity within 5 s, followed by 3 s more for its
        // tabs to load.
        FragmentActivity library = (FragmentActivity) d.runUntil(LibraryActivity.class, 5_000);
        d.runUntil(null, 3_000);
        assertEquals(List.of("Chronicle", "Library"), CatalogTest.tabs(library));
        RecyclerView chronicle = CatalogTest.page(d, 0);
        // Page 0 is Chronicle; five cards means each perceived item gets one card even if it has
        // several entries.
        assertEquals("each perceived item once", 5, chronicle.getAdapter().getItemCount());
        // a card's info: when, then the perception
        assertTrue(Driver.texts(library).toString(), Driver.texts(library).stream().anyMatch(t -> t.endsWith("\nReally want to watch")));

        // Page 1 is the Library tab. Clicking position 1 and reading the id back from arg_mem's
        // JSON checks the list's order, not just its content.
        RecyclerView films = CatalogTest.page(d, 1);
        assertEquals("the liked films", 2, films.getAdapter().getItemCount());
        assertTrue(Driver.titles(films).containsAll(List.of("The Paper Lantern", "A Map for Sparrows")) && shows("2023\n"));
        films.findViewHolderForAdapterPosition(1).itemView.performClick();
        DetailsActivity details = (DetailsActivity) d.runUntil(DetailsActivity.class, 5_000);
        assertEquals("newest release first", "film-MapSparrows-00000", Mem.Companion.json(details.getIntent().getStringExtra("arg_mem")).id());
    }

    @Test
    public void aChronicleEntryLeftOutDoesNotKeepTheObjectsLaterEntryFromItsCard() throws Exception {
        // The fragment is created but not attached. processItem is private, so it is looked up by
        // its exact parameter types Map, Mem and List and made accessible.
        ChronicleFragment chronicle = new ChronicleFragment();
        Map<String, Mem> pool = Map.of("film-X", Mem.Companion.json("{\"ID\":\"film-X\"}"));
        List<Mem> cards = new ArrayList<>();
        Method processItem = ChronicleFragment.class.getDeclaredMethod("processItem", Map.class, Mem.class, List.class);
        processItem.setAccessible(true);
        // the object's first entry has no when; the next one has
        processItem.invoke(chronicle, pool, Mem.Companion.json("{\"ob\":\"film-X\",\"su\":\"u\",\"pe\":\"p\"}"), cards);
        // Both entries point at film-X: the first lacks wh and ti, the second has both. Exactly
        // one card means the skipped first entry did not stop the later one from adding its card.
        processItem.invoke(chronicle, pool, Mem.Companion.json("{\"ob\":\"film-X\",\"su\":\"u\",\"pe\":\"p\",\"wh\":\"w\",\"ti\":1}"), cards);
        assertEquals(1, cards.size());
    }

    @Test
    public void anotherPersonsLibraryShowsTheirNameLikedFilmsAndPerceptions() {
        // Three liked films and two perception lines are expected, each a year and a rating joined
        // by a newline and matched as whole texts.
        FragmentActivity boris = libraryOf("user-BorisLind-0000001");
        assertEquals(List.of("Chronicle", "Library"), CatalogTest.tabs(boris));
        RecyclerView films = CatalogTest.page(d, 1);
        assertEquals(3, films.getAdapter().getItemCount());
        assertTrue(Driver.texts(boris).toString(), shows("Boris Lind") && shows("2025\nGood") && shows("2022\nExcellent"));
    }

    @Test
    public void anEmptyLibraryHasOnlyTheChronicleAndAFailingOneItsError() {
        // An id with no library in the data leaves only the Chronicle tab and its empty-state
        // text. That activity is finished and given 500 ms before the next library is opened.
        libraryOf("pers-JunAldana-0000000");
        assertEquals(List.of("Chronicle"), CatalogTest.tabs((FragmentActivity) d.top()));
        assertTrue(shows("Nothing here yet"));
        d.top().finish();
        d.runUntil(null, 500);

        // With library-stream down, the opened library shows the connection error and builds no
        // tabs at all, not even Chronicle.
        StandInServer.down.add("library-stream");
        libraryOf("user-BorisLind-0000001");
        assertTrue(Driver.texts(d.top()).toString(), shows("Connection error. Please try again."));
        assertEquals(0, CatalogTest.tabs((FragmentActivity) d.top()).size());
    }
}
