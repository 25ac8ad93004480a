/*
 * Robolectric tests that drive the app from StartupActivity to NavActivity against a StandInServer
 * loaded from stubs/server/data.json, then inspect the KioskFragment found among the top
 * activity's fragments. StandInServer.maxPage and StandInServer.down are static, so stop puts them
 * back after each test; otherwise a lowered page size or a downed endpoint would carry into later
 * tests. kiosk locates the fragment, and page switches its ViewPager and returns the child
 * fragment now on screen, so the tests read tab titles, card counts and error text from the real
 * views.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obmevio.omega.pages.NewsCardsFragment;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.kiosk.KioskFragment;
import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.widget.Card;
import standin.StandInServer;

/** Jobs 3 and 9: the kiosk's tabs from list_with_details, each paging its query; card pages by viewClass. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * Matched as a whole text among all texts on the top activity; the failing-kiosk test steps
     * the Driver until it appears.
     */
    private static final String ERROR = "Connection error. Please try again.";
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        // returningUser takes the server's url(), so the server must be started before it and
        // before the Driver is built.
        Driver.returningUser(server.url());
        d = new Driver();
    }

    @After
    public void stop() {
        // 50 is the page size the other tests rely on; the first test lowers it to 2, which would
        // otherwise stay for the next test.
        StandInServer.maxPage = 50;
        StandInServer.down.clear();
        server.stop();
    }

    private KioskFragment kiosk() {
        // NavActivity may take up to 20 s to appear. The extra 3 s runUntil with no target class
        // gives the kiosk's request time to fill the tabs before its fragment is looked for.
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        d.runUntil(NavActivity.class, 20_000);
        d.runUntil(null, 3_000);
        for (Fragment f : ((FragmentActivity) d.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof KioskFragment) return (KioskFragment) f;
        }
        throw new AssertionError("no kiosk in " + d.top());
    }

    private Fragment page(KioskFragment kiosk, int position) {
        // smoothScroll false makes the switch immediate. A ViewPager keeps neighbouring pages
        // alive too, so the page shown is picked as the child that is both resumed and has the
        // user-visible hint.
        ViewPager pager = kiosk.getView().findViewById(R.id.groupsViewFlipper);
        pager.setCurrentItem(position, false);
        d.runUntil(null, 2_000);
        for (Fragment f : kiosk.getChildFragmentManager().getFragments()) {
            if (f.isResumed() && f.getUserVisibleHint()) return f;
        }
        throw new AssertionError("no page at " + position);
    }

    @Test
    public void tabsComeFromTheViewsAndEachPagesItsCardsUntilNoTill() {
        StandInServer.maxPage = 2; // three pages for the six films
        KioskFragment kiosk = kiosk();
        TabLayout tabs = kiosk.getView().findViewById(R.id.tabs);
        // There are fourteen tabs with Popular at index 0, yet the pager must open at index 1, the
        // view marked with !.
        assertEquals(14, tabs.getTabCount());
        assertEquals("Popular", tabs.getTabAt(0).getText().toString());
        ViewPager pager = kiosk.getView().findViewById(R.id.groupsViewFlipper);
        assertEquals("opens on the view marked with !", 1, pager.getCurrentItem());

        Fragment films = page(kiosk, 1);
        RecyclerView cards = films.getView().findViewById(R.id.cardsGridView);
        d.runUntil(null, 3_000);
        // With maxPage 2, six cards mean three fetched pages were appended in full and no film was
        // added twice.
        assertEquals("six films in three pages, none twice", 6, cards.getAdapter().getItemCount());
        assertTrue(Driver.titles(cards).contains("Northbound Static"));
        // a card's poster, loaded from the media host through Fresco
        assertTrue(((Card) cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.poster)).getHierarchy().hasImage());

        // back on the tab after another, the page starts again at its first films, not where the paging ended
        page(kiosk, 13);
        // Index 13 is the last of the 14 tabs. Coming back to index 1 from there must again give
        // exactly six cards and the same title.
        films = page(kiosk, 1);
        cards = films.getView().findViewById(R.id.cardsGridView);
        d.runUntil(null, 3_000);
        assertEquals("six films again", 6, cards.getAdapter().getItemCount());
        assertTrue(Driver.titles(cards).contains("Northbound Static"));

        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        // On failure the message is the Driver's chain of started activities joined by arrows,
        // which shows where navigation went instead.
        assertTrue(String.join(" -> ", d.chain), d.runUntil(DetailsActivity.class, 5_000) instanceof DetailsActivity);
    }

    @Test
    public void aViewNamingItsPageClassShowsThatCardPage() {
        KioskFragment kiosk = kiosk();
        TabLayout tabs = kiosk.getView().findViewById(R.id.tabs);
        // Index 4 holds the News view, which names its page class, so the fragment built at that
        // position must be a NewsCardsFragment with at least one card.
        assertEquals("News", tabs.getTabAt(4).getText().toString());
        Fragment news = page(kiosk, 4);
        assertTrue(news.getClass().getName(), news instanceof NewsCardsFragment);
        RecyclerView cards = news.getView().findViewById(R.id.cardsGridView);
        assertTrue(cards.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aFailingKioskShowsTheConnectionError() {
        // Taking list_with_details down before startup makes the kiosk's first request fail. Zero
        // tabs afterwards shows that nothing was built from the failed response.
        StandInServer.down.add("list_with_details");
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        d.runUntil(NavActivity.class, 20_000);
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end && !Driver.texts(d.top()).contains(ERROR)) d.step();
        assertTrue(Driver.texts(d.top()).toString(), Driver.texts(d.top()).contains(ERROR));
        TabLayout tabs = d.top().findViewById(R.id.tabs);
        assertEquals(0, tabs.getTabCount());
    }
}
