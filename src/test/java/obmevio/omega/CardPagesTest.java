/*
 * Signs a returning user in against a fresh local test server, then walks the kiosk's pager tab by
 * tab and checks which card fragment each position holds and that it lists cards. page() moves the
 * kiosk's ViewPager and picks the child fragment that is both resumed and user-visible. cards()
 * reads that page's titles from its ItemsAdapter into a list the caller reuses. Further tests open
 * FnActivity with a query, make the oracle page fail through the server's down set and recover it
 * by a pull to refresh, and refresh a page after a turn to landscape.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import obmevio.omega.infra.ItemsAdapter;
import obmevio.omega.model.Mem;
import obmevio.omega.pages.FacesFragment;
import obmevio.omega.pages.OfTheDayFragment;
import obmevio.omega.pages.OracleCardsFragment;
import obmevio.omega.pages.RecommendationMoviesFragment;
import obmevio.omega.pages.RecommendationSerialsFragment;
import obmevio.omega.pages.TappedCardsFragment;
import obmevio.omega.pages.catalog.BestFragment;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.faces.ProfileFragment;
import obmevio.omega.pages.fn.FnActivity;
import obmevio.omega.pages.fn.FnGroupsFragment;
import obmevio.omega.pages.kiosk.KioskFragment;
import obmevio.omega.pages.kiosk.SerialsCardsFragment;
import obmevio.omega.pages.library.LibraryChronicleFragment;
import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.sebebe.Function;
import standin.StandInServer;

/** Job 9: the card page of each kiosk tab that names one (KioskTest has the tabs, paging and News), and FnActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class CardPagesTest {
    private StandInServer server;
    /**
     * Set by signIn before each test; page() reads its top activity, which must be a
     * FragmentActivity that hosts the kiosk.
     */
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
        d = Driver.signIn(3_000);
    }

    @After
    public void stop() {
        // down is reached through the class, not the server instance, so it is cleared here to
        // keep a failure set in one test from reaching the next.
        StandInServer.down.clear();
        server.stop();
    }

    /** The kiosk's page at this position, shown, with the titles of its cards. */
    private Fragment page(int position, List<String> titles) {
        // Takes the first KioskFragment among the top activity's fragments; get() throws when
        // there is none.
        Fragment kiosk = ((FragmentActivity) d.top()).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof KioskFragment).findFirst().get();
        ((ViewPager) kiosk.getView().findViewById(R.id.groupsViewFlipper)).setCurrentItem(position, false);
        // Steps for 2.5 seconds so the page can be created and its cards loaded.
        d.runUntil(null, 2_500);
        for (Fragment f : kiosk.getChildFragmentManager().getFragments()) {
            // A ViewPager also keeps neighbouring pages resumed, so the user-visible hint is what
            // picks the page on screen.
            if (f.isResumed() && f.getUserVisibleHint()) return cards(f, titles);
        }
        throw new AssertionError("no page at " + position);
    }

    private static Fragment cards(Fragment page, List<String> titles) {
        // Clears the list first so it holds only this page's titles; a null current list leaves it
        // empty.
        titles.clear();
        RecyclerView cards = page.getView().findViewById(R.id.cardsGridView);
        List<Mem> list = ((ItemsAdapter) cards.getAdapter()).getCurrentList();
        if (list != null) for (Mem m : list) titles.add(m.label());
        return page;
    }

    /**
     * Clicks the item view at this adapter position; the holder must already be laid out, or
     * findViewHolderForAdapterPosition returns null.
     */
    private void tap(Fragment page, int card) {
        ((RecyclerView) page.getView().findViewById(R.id.cardsGridView)).findViewHolderForAdapterPosition(card).itemView.performClick();
    }

    /**
     * Opens the first card of position 1 and backs out, then visits each later page and checks its
     * fragment class and that it has cards. The tapped page must list just the opened title, and
     * tapping the first face must open the profile.
     */
    @Test
    public void eachTabShowsTheCardsOfItsPageAndAnOpenedTitleJoinsTapped() {
        List<String> titles = new ArrayList<>();
        tap(page(1, titles), 0);
        Activity details = d.runUntil(DetailsActivity.class, 5_000);
        assertTrue(String.join(" -> ", d.chain), details instanceof DetailsActivity);
        d.runUntil(null, 2_000);
        details.finish();
        d.runUntil(NavActivity.class, 2_000);
        String opened = titles.get(0);

        // Fragment classes for kiosk positions from 3 on, one per position; null marks a position
        // this test skips.
        Class<?>[] pages = {SerialsCardsFragment.class, null, RecommendationMoviesFragment.class, RecommendationSerialsFragment.class,
                OracleCardsFragment.class, OfTheDayFragment.class, BestFragment.class, TappedCardsFragment.class, FacesFragment.class,
                ProfileFragment.class, LibraryChronicleFragment.class};
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == null) continue; // News: KioskTest
            Fragment page = page(3 + i, titles);
            assertEquals(pages[i], page.getClass());
            assertTrue(page.getClass().getSimpleName() + " " + titles, !titles.isEmpty());
            if (page instanceof TappedCardsFragment) assertEquals(List.of(opened), titles);
            if (page instanceof FacesFragment) {
                assertEquals("Alice Morrow", titles.get(0));
                tap(page, 0); // one's own face opens the profile
                assertTrue(String.join(" -> ", d.chain), d.runUntil(ProfileActivity.class, 5_000) instanceof ProfileActivity);
                // Finishing the profile returns to navigation before the next page is moved to.
                d.top().finish();
                d.runUntil(NavActivity.class, 2_000);
            }
        }
    }

    /**
     * Starts FnActivity with a library-stream query over two level ids and
     * LibraryChronicleFragment as its page class. The activity must show that page with its tabs
     * gone and list the two expected titles in order.
     */
    @Test
    public void fnActivityShowsTheCardPageOfItsQueryWithoutTabs() {
        d.top().startActivity(FnActivity.Companion.intent(d.top(), "GRtou1sGQr-n88G1RkVxRQ", "view-MyBest-0000000000",
                Function.async("library-stream").p("levels", "ZsHel_uxQJif4-kYZSOPtg", "vvJ-DtlPQQmqNAOpianc2g"),
                LibraryChronicleFragment.class));
        Activity fn = d.runUntil(FnActivity.class, 5_000);
        d.runUntil(null, 3_000);
        // The first child fragment of the groups fragment is the card page.
        Fragment groups = ((FragmentActivity) fn).getSupportFragmentManager().findFragmentById(R.id.fn_fragment);
        assertTrue(groups instanceof FnGroupsFragment);
        assertEquals(View.GONE, fn.findViewById(R.id.tabs).getVisibility());
        List<String> titles = new ArrayList<>();
        assertTrue(cards(groups.getChildFragmentManager().getFragments().get(0), titles) instanceof LibraryChronicleFragment);
        assertEquals("the Genius and Excellent ones", List.of("Lighthouse Division", "A Map for Sparrows"), titles);
    }

    /** Pulls the page down to refresh, as a user's swipe reaches the app, and lets it load. */
    private void pull(Fragment page) throws Exception {
        SwipeRefreshLayout pull = page.getView().findViewById(R.id.swipeToRefresh);
        // Reads the layout's private listener by reflection and calls onRefresh directly, as the
        // layout does once a pull passes its trigger.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        d.runUntil(null, 2_500);
    }

    /**
     * While the oracle call fails, the page must show no cards and leave its info text empty.
     * After the call works again, a pull must load four cards and hide the info layout.
     */
    @Test
    public void aFailingPageShowsNoCardsAndIsNotCalledEmptyUntilPulledToRefresh() throws Exception {
        StandInServer.down.add("oracle");
        List<String> titles = new ArrayList<>();
        // Position 7 is OracleCardsFragment: 3 plus its index 4 in the first test's list.
        Fragment oracle = page(7, titles);
        assertTrue(titles.toString(), titles.isEmpty());
        assertEquals("a failure is not \"Nothing here yet\"", "", ((TextView) oracle.getView().findViewById(R.id.infoText)).getText().toString());
        StandInServer.down.clear();
        pull(oracle);
        // Titles are read again after the pull so they reflect the refreshed list.
        cards(oracle, titles);
        assertEquals(4, titles.size());
        assertEquals(View.GONE, oracle.getView().findViewById(R.id.infoLayout).getVisibility());
    }

    /**
     * Shows the oracle page and turns the device to landscape, so the activity goes through a
     * configuration change. The page found after the turn must still refresh into four cards.
     */
    @Test
    public void aPageTurnedToLandscapeThenPulledToRefreshShowsItsCards() throws Exception {
        page(7, new ArrayList<>());
        RuntimeEnvironment.setQualifiers("+land");
        // The change goes to the controller of the last activity on the driver's stack, the one on
        // top.
        d.stack.get(d.stack.size() - 1).controller.configurationChange();
        d.runUntil(null, 1_000);
        System.gc(); // the fragment before the turn is gone
        List<String> titles = new ArrayList<>();
        // page() is called again because the turn replaced the fragments, and the one from before
        // it is not used.
        Fragment oracle = page(7, titles);
        pull(oracle);
        cards(oracle, titles);
        assertEquals(4, titles.size());
    }
}
