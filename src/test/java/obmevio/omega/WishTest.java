/*
 * Robolectric tests of the wishes screen on a portrait phone, each run after a returning user
 * signs in against a StandInServer. wishes() opens WishActivity from the main screen's bottom
 * navigation. page() jumps the ViewPager to a position and collects the card labels of the child
 * fragment that is both resumed and visible. find() searches a view tree for a shown button by its
 * text. The first test reads three tabs, wishes a film from its details page and reopens the
 * wishes to find it there.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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

import obmevio.omega.infra.ItemsAdapter;
import obmevio.omega.model.Mem;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.pages.wish.TrackerFragment;
import obmevio.omega.pages.wish.WishActivity;
import obmevio.omega.pages.wish.WishesListFragment;
import obmevio.omega.pages.wish.WishesPinnedMoviesFragment;
import standin.StandInServer;

/** Job 7: the wishes' tabs from list_with_details, each the card page its view names; the tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class WishTest {
    /**
     * Compared by contains with the screen's texts, so it must match the app's wording exactly.
     */
    private static final String ERROR = "Connection error. Please try again.";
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
        // down is static and shared by every test, so clearing it here keeps a test that fails
        // with a function marked down from breaking the next test.
        StandInServer.down.clear();
        server.stop();
    }

    private Activity wishes() {
        ((NavActivity) d.top()).getBNav().setSelectedItemId(R.id.nav_wishes);
        // Must be called with NavActivity on top, since the line above casts it.
        Activity wish = d.runUntil(WishActivity.class, 5_000);
        assertTrue(String.join(" -> ", d.chain), wish instanceof WishActivity);
        d.runUntil(null, 3_000);
        return wish;
    }

    /** The page shown at this position of the wishes and the titles on its cards. */
    private Fragment page(Activity wish, int position, List<String> titles) {
        ((ViewPager) wish.findViewById(R.id.groupsViewFlipper)).setCurrentItem(position, false);
        // setCurrentItem with smoothScroll false jumps straight to the page, so no scroll
        // animation has to finish.
        d.runUntil(null, 3_000);
        Fragment groups = ((FragmentActivity) wish).getSupportFragmentManager().findFragmentById(R.id.wish_fragment);
        for (Fragment f : groups.getChildFragmentManager().getFragments()) {
            // A ViewPager keeps the neighbours of the current page resumed too; the visible hint
            // singles out the shown one.
            if (!f.isResumed() || !f.getUserVisibleHint()) continue;
            RecyclerView cards = f.getView().findViewById(R.id.cardsGridView);
            for (Mem m : ((ItemsAdapter) cards.getAdapter()).getCurrentList()) titles.add(m.label());
            return f;
        }
        throw new AssertionError("no page at " + position);
    }

    @Test
    public void eachTabIsTheCardPageItsViewNamesAndAFilmWishedOnItsDetailsJoinsIt() {
        Activity wish = wishes();
        TabLayout tabs = wish.findViewById(R.id.tabs);
        assertEquals(7, tabs.getTabCount());
        assertEquals("Want to watch", tabs.getTabAt(2).getText().toString());
        List<String> wanted = new ArrayList<>(), all = new ArrayList<>(), tracked = new ArrayList<>();
        assertTrue(page(wish, 2, wanted) instanceof WishesListFragment);
        assertEquals(List.of("Seven Minutes to Noon"), wanted);
        assertTrue(page(wish, 5, all) instanceof WishesPinnedMoviesFragment);
        assertEquals(3, all.size());
        assertTrue(page(wish, 6, tracked) instanceof TrackerFragment);
        assertTrue(tracked.toString(), tracked.contains("The Paper Lantern") && tracked.contains("The Glass Orchard"));

        // a film wished on its details page, once its perception block has come into view
        wish.startActivity(new Intent(wish, DetailsActivity.class).putExtra("arg_memid", "film-NorthStatic-00000"));
        // The details page is started from the wishes, so it lies over WishActivity; finishing
        // both below brings NavActivity back, so that wishes() opens a fresh WishActivity.
        Activity details = d.runUntil(DetailsActivity.class, 5_000);
        d.runUntil(null, 3_000);
        ((NestedScrollView) details.findViewById(R.id.details_scroll)).scrollTo(0, 400);
        // find only returns a button that isShown, so the scroll has to come first.
        d.runUntil(null, 500);
        Button want = find(details.getWindow().getDecorView(), "Want to watch");
        want.performClick();
        d.runUntil(null, 2_000);
        details.finish();
        wish.finish();
        d.runUntil(NavActivity.class, 2_000);

        List<String> now = new ArrayList<>();
        page(wishes(), 2, now);
        assertTrue(now.toString(), now.contains("Northbound Static") && now.contains("Seven Minutes to Noon"));
    }

    @Test
    public void failingWishesShowTheConnectionErrorAndNoTabs() {
        StandInServer.down.add("list_with_details");
        ((NavActivity) d.top()).getBNav().setSelectedItemId(R.id.nav_wishes);
        Activity wish = d.runUntil(WishActivity.class, 5_000);
        // Steps by wall clock for up to 5_000 ms and stops as soon as the error appears.
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end && !Driver.texts(wish).contains(ERROR)) d.step();
        assertTrue(Driver.texts(wish).toString(), Driver.texts(wish).contains(ERROR));
        assertEquals(0, ((TabLayout) wish.findViewById(R.id.tabs)).getTabCount());
    }

    /** The shown button with this text, or null. */
    static Button find(View v, String text) {
        // A match needs a Button whose text equals text character for character and that isShown,
        // which is false if it or an ancestor is not visible.
        if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.isShown()) return (Button) v;
        // Depth first in child order, so the first shown match wins; a view that is no ViewGroup
        // ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
