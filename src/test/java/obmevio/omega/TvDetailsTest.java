/*
 * Robolectric tests that open a film's details on the TV browse screen and check what the user
 * sees and what the server stores. signIn starts a local server from data.json, hands its url to
 * Driver.returningUser and boots to the browse screen, so each test starts there. The tests click
 * actions, perception tags and cards through TvUser, wait with TvUser.until, and often call reopen
 * to reload a film and show that a change was stored, not only drawn. actions, rows and tags turn
 * the screen into string lists, with "*" on selected entries. StandInServer.down is a static set
 * of call names that the server refuses, and stop empties it for the next test.
 */
package obmevio.omega;

import static obmevio.omega.TvUser.action;
import static obmevio.omega.TvUser.click;
import static obmevio.omega.TvUser.details;
import static obmevio.omega.TvUser.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import obmevio.omega.model.C;
import obmevio.omega.model.Mem;
import obmevio.omega.tv.PersonsWorksTvActivity;
import obmevio.omega.tv.TvActivity;
import obmevio.omega.tv.TvBrowse;
import obmevio.omega.tv.VideoDetailsActivity;
import obmevio.omega.tv.VideoDetailsFragment;
import obmevio.omega.tv.VideoItemDetailsActivity;
import obmevio.omega.tv.presenter.Action;
import obmevio.omega.tv.presenter.ColoredItem;
import obmevio.omega.tv.presenter.MemItem;
import obmevio.omega.tv.presenter.TagIconItem;
import standin.StandInServer;

/** TV jobs 19 (details), 21 (persons' works) and 26 (playback hand-off), from a card on the browse screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvUser.TV)
public class TvDetailsTest {
    /**
     * Film ids as cards on the releases page: LANTERN starts with the "Good" perception set, BELLS
     * with none.
     */
    private static final String BELLS = "film-QuietBells-000000", LANTERN = "film-PaperLantern-0000";
    /**
     * The overview actions of a film with no perception: the wish actions stand where a seen film
     * shows only Rewatch.
     */
    private static final String WISHES = "[Trailer, Where to watch, Really want to watch, Want to watch, Maybe later]";
    /**
     * Matches the perception row's reset tag by its drawable; tags() lists it as "trash".
     */
    private static final Predicate<Object> TRASH = item -> item instanceof TagIconItem
            && ((TagIconItem) item).getDrawable() == R.drawable.ic_delete_forever_24dp;
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        // The server must be up before returningUser gets its url, since boot at once signs in
        // against it.
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
        d = TvUser.boot();
    }

    @After
    public void stop() {
        // down is static, so a name left in it would refuse that call in every later test too.
        StandInServer.down.clear();
        server.stop();
    }

    @Test
    public void detailsShowTheFilmAndKeepAPerceptionALockAndAReset() {
        VideoDetailsFragment f = details(d, LANTERN);
        assertTrue(d.texts().toString(), d.texts().containsAll(List.of("The Paper Lantern", "Director: ", "Ilse Okafor")));
        assertEquals("Starring: Mara Venn, Tobias Crane", rows(f).get(0));
        // The header is a month name and year, so the pattern takes any month of 2023.
        assertTrue("its videos by month: " + rows(f), rows(f).get(1).matches("\\w+ 2023: The Paper Lantern: trailer"));
        // A film that already has a perception offers Rewatch in place of the wish actions.
        assertEquals("seen: rewatch instead of wishes", "[Trailer, Where to watch, Rewatch]", actions(f).toString());
        assertEquals("[unlocked, Genius, Excellent, Good*, Good, but, So-so, Boring, Seen, trash]", tags().toString());

        click(d, root(d.top()), TRASH);
        // Both conditions mark the reset: the "Good" mark gone and the five wish actions back.
        TvUser.until(d, () -> !tags().contains("Good*") && actions(f).size() == 5, 3_000);
        assertEquals(WISHES, actions(f).toString());
        click(d, root(d.top()), action(1001L)); // "Want to watch"
        // The first TagIconItem in view order is the lock, since tags() shows it ahead of the
        // perceptions.
        click(d, root(d.top()), item -> item instanceof TagIconItem); // the lock
        TvUser.until(d, () -> actions(f).contains("Want to watch*") && tags().contains("locked"), 3_000);
        // reopen reloads the film from the server, so the marked wish and the lock after it were
        // stored.
        VideoDetailsFragment again = reopen(LANTERN);
        assertEquals("[Trailer, Where to watch, Really want to watch, Want to watch*, Maybe later]", actions(again).toString());
        assertEquals("locked", tags().get(0));

        // Reset on a locked film also clears the lock; waiting for "unlocked" shows the reset has
        // landed.
        click(d, root(d.top()), TRASH);
        TvUser.until(d, () -> tags().contains("unlocked"), 3_000);
        VideoDetailsFragment reset = reopen(LANTERN);
        assertEquals("[unlocked, Genius, Excellent, Good, Good, but, So-so, Boring, Seen, trash]", tags().toString());
        assertEquals(WISHES, actions(reset).toString());
    }

    @Test
    public void aPerceptionOrLockTheServerRefusesIsNotShown() {
        // With both calls refused, neither the wish nor the lock may show as set.
        StandInServer.down.add("perception_set");
        StandInServer.down.add("perception_security");
        VideoDetailsFragment f = details(d, BELLS);
        click(d, root(d.top()), action(1001L));
        click(d, root(d.top()), item -> item instanceof TagIconItem);
        // Gives the refused calls time to come back before the screen is read.
        d.runUntil(null, 1_500);
        assertEquals(WISHES, actions(f).toString());
        assertEquals("unlocked", tags().get(0));
        // down is emptied first so reopen's own loading is not refused; the wishes it shows prove
        // nothing was stored.
        StandInServer.down.clear();
        assertEquals(WISHES, actions(reopen(BELLS)).toString());
    }

    @Test
    public void aSeenPerceptionAsksWhenOnTheDetailsAndOnAVideoItemAndRewatchIsKept() {
        details(d, BELLS);
        // Setting a perception on an unseen film adds the when tags, with "Just now" marked until
        // another is picked.
        click(d, root(d.top()), tag("Good"));
        TvUser.until(d, () -> tags().contains("Just now*"), 3_000);
        assertTrue(tags().toString(), tags().containsAll(List.of("Good*", "Just now*", "Long ago")));
        click(d, root(d.top()), tag("Long ago"));
        TvUser.until(d, () -> tags().contains("Long ago*"), 3_000);
        assertFalse(tags().contains("Just now*"));
        // The pattern [^}]* keeps the match inside this film's own object in the user's record,
        // whose "wh" must now be C.LONG_TIME_AGO.
        assertTrue(server.dump("user-AliceMorrow-00001").matches(".*\"" + BELLS + "\":\\{[^}]*\"wh\":\"" + C.LONG_TIME_AGO + "\".*"));
        // A refused when call must leave the mark on "Long ago"; click has already run the app for
        // half a second.
        StandInServer.down.add("perception_when");
        click(d, root(d.top()), tag("Just now"));
        assertTrue(tags().toString(), tags().contains("Long ago*") && !tags().contains("Just now*"));
        StandInServer.down.clear();
        click(d, root(d.top()), action(1010L)); // "Rewatch"
        d.runUntil(null, 1_000);
        // Rewatch stays selected after a reload from the server.
        assertEquals("[Trailer, Where to watch, Rewatch*]", actions(reopen(BELLS)).toString());

        // a video item's perceptions ask the same
        d.top().finish();
        d.runUntil(TvActivity.class, 1_000);
        // Page 201 holds the stream's video items, among them vid-CoastOne-show-0001.
        click(d, TvUser.header(d, TvUser.fragment(d, TvBrowse.class), 201).getView(), TvUser.mem("vid-CoastOne-show-0001"));
        d.runUntil(VideoItemDetailsActivity.class, 3_000);
        click(d, root(d.top()), tag("Seen"));
        TvUser.until(d, () -> tags().contains("Just now*"), 3_000);
        click(d, root(d.top()), tag("Long ago"));
        TvUser.until(d, () -> tags().contains("Long ago*"), 3_000);
        // On a video item "Seen" asks when too: "Seen" and "Long ago" marked, "Just now" not.
        assertTrue(tags().toString(), tags().containsAll(List.of("Seen*", "Long ago*", "Just now")));
    }

    @Test
    public void aPersonOpensTheirWorksOneRowPerCraftWithTheClickedCraftSelected() {
        // Mara Venn stars in The Paper Lantern and directs A Map for Sparrows
        VideoDetailsFragment lantern = details(d, LANTERN);
        // Each step selects row 1 once rows beyond the overview exist, so the starring row comes
        // on screen; find only looks at shown views.
        TvUser.until(d, () -> {
            if (lantern.getAdapter().size() > 1) lantern.getRowsSupportFragment().setSelectedPosition(1, false); // down to the starring row
            return TvUser.shown(root(d.top())).stream().anyMatch(TvUser.mem("pers-MaraVenn-00000000"));
        }, 5_000);
        click(d, root(d.top()), TvUser.mem("pers-MaraVenn-00000000"));
        BrowseSupportFragment works = works();
        // One header per craft of the person, and the craft the card came from, Starring, is
        // selected.
        assertEquals("[Starring, Director]", TvUser.headers(works).toString());
        assertEquals(0, works.getSelectedPosition());
        // Four labels: the cards of the selected Starring row.
        assertEquals(4, TvUser.labels(works.getMainFragment().getView()).size());

        // The first finish closes the works screen, the second the details, back to the browse
        // screen.
        d.top().finish();
        d.runUntil(VideoDetailsActivity.class, 1_000);
        d.top().finish();
        d.runUntil(TvActivity.class, 1_000);
        details(d, "film-MapSparrows-00000");
        // The person card here is matched by label, since this film shows Mara Venn under
        // Director.
        click(d, root(d.top()), item -> item instanceof MemItem && ((MemItem) item).getMem().label().equals("Mara Venn"));
        works = works();
        // Coming from the Director row selects the second header and puts that craft in the title.
        assertEquals(1, works.getSelectedPosition());
        assertEquals("Mara Venn · Director", works.getTitle());
        assertEquals("[A Map for Sparrows]", TvUser.labels(works.getMainFragment().getView()).toString());
        click(d, works.getMainFragment().getView(), TvUser.mem("film-MapSparrows-00000"));
        assertTrue(d.runUntil(VideoDetailsActivity.class, 3_000) instanceof VideoDetailsActivity);
    }

    @Test
    public void watchAndTrailerGoToTheYouTubeAppWithTheirIdsOrWithoutItToTheCodesToast() {
        Application app = RuntimeEnvironment.getApplication();
        details(d, "film-NorthStatic-00000");
        // Action 102, with no app to take the link: nothing starts and a toast says so.
        TvUser.view(root(d.top()), action(102L)).performClick(); // "Watch on YouTube"
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("fail to open YouTube", ShadowToast.getTextOfLatestToast());

        // the YouTube app installed
        ComponentName youTube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
        IntentFilter watch = new IntentFilter(Intent.ACTION_VIEW);
        watch.addCategory(Intent.CATEGORY_DEFAULT);
        watch.addDataScheme("https");
        watch.addDataAuthority("www.youtube.com", null);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(youTube);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(youTube, watch);
        TvUser.view(root(d.top()), action(102L)).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The intent names the app's package and carries the film's watch id in a watch?v= url.
        assertEquals("com.google.android.youtube", started.getPackage());
        assertEquals("https://www.youtube.com/watch?v=NbStatic7Yt", started.getDataString());
        TvUser.view(root(d.top()), action(1L)).performClick(); // "Trailer"
        // The trailer action uses the same path with its own id.
        assertEquals("https://www.youtube.com/watch?v=trNorthStat", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Back to the browse screen, to another page and to the releases again (loaded anew), and the film's card. */
    private VideoDetailsFragment reopen(String id) {
        d.top().finish();
        d.runUntil(TvActivity.class, 1_000);
        // Picking page 122 first means details' header(121) sees another position and waits for a
        // new releases page.
        TvUser.header(d, TvUser.fragment(d, TvBrowse.class), 122);
        return details(d, id);
    }

    private BrowseSupportFragment works() {
        // The works page fragment and its cards arrive after the activity starts, so it waits
        // until the page shows items.
        d.runUntil(PersonsWorksTvActivity.class, 3_000);
        BrowseSupportFragment works = TvUser.fragment(d, BrowseSupportFragment.class);
        TvUser.until(d, () -> works.getMainFragment() != null && works.getMainFragment().getView() != null
                && !TvUser.shown(works.getMainFragment().getView()).isEmpty(), 5_000);
        return works;
    }

    private static Predicate<Object> tag(String label) {
        // Matches a perception tag by the label of its Mem.
        return item -> item instanceof ColoredItem && ((ColoredItem) item).getMem().label().equals(label);
    }

    /** The overview row's actions, a selected one marked with *. */
    private static List<String> actions(VideoDetailsFragment f) {
        List<String> out = new ArrayList<>();
        // Row 0 is the overview row; before its actions load the adapter is null and the list
        // comes back empty.
        ObjectAdapter a = ((DetailsOverviewRow) f.getAdapter().get(0)).getActionsAdapter();
        for (int i = 0; a != null && i < a.size(); i++) {
            Action action = (Action) a.get(i);
            // label2 is taken over label1 whenever it is set.
            out.add((action.getLabel2() != null ? action.getLabel2() : action.getLabel1()) + (action.isSelected() ? "*" : ""));
        }
        return out;
    }

    /** The rows below the overview: header and card labels. */
    private static List<String> rows(VideoDetailsFragment f) {
        List<String> out = new ArrayList<>();
        // Starts at 1 to skip the overview row; each later row is a ListRow of Mem cards, written
        // as "Header: a, b".
        for (int i = 1; i < f.getAdapter().size(); i++) {
            ListRow row = (ListRow) f.getAdapter().get(i);
            List<String> cards = new ArrayList<>();
            for (int j = 0; j < row.getAdapter().size(); j++) cards.add(((Mem) row.getAdapter().get(j)).label());
            out.add(row.getHeaderItem().getName() + ": " + String.join(", ", cards));
        }
        return out;
    }

    /** The perception row: the lock, the perceptions (the person's marked with *), the reset. */
    private List<String> tags() {
        List<String> out = new ArrayList<>();
        // Reads shown items in view order, so the lock comes first and the reset last.
        for (Object item : TvUser.shown(root(d.top()))) {
            if (item instanceof ColoredItem) {
                ColoredItem c = (ColoredItem) item;
                // R.color.selected marks the person's own perception.
                out.add(c.getMem().label() + (c.getColor() == R.color.selected ? "*" : ""));
            } else if (item instanceof TagIconItem) {
                int drawable = ((TagIconItem) item).getDrawable();
                // Any TagIconItem whose drawable is neither lock icon counts as the reset.
                out.add(drawable == R.drawable.ic_lock_24dp ? "locked" : drawable == R.drawable.ic_lock_open_24dp ? "unlocked" : "trash");
            }
        }
        return out;
    }
}
