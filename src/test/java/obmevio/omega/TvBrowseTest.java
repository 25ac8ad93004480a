/*
 * Boots a TV user against a StandInServer and walks the browse fragment's headers. The first test
 * requires every PageRow header's page to show at least one card. It first views a film and wishes
 * a serial so that pages built from a user's activity have something to show. The second test
 * lowers the server's static maxPage, which @After restores to 50, and checks that the releases
 * page fetches further pages as selection reaches its last card. pictures collects the centre
 * colours of the cards' loaded bitmaps.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.PageRow;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obmevio.omega.model.Mem;
import obmevio.omega.tv.TvActivity;
import obmevio.omega.tv.TvBrowse;
import standin.StandInServer;

/** TV job 17: the browse screen's headers, each opening its page of cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvUser.TV)
public class TvBrowseTest {
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
    }

    @After
    public void stop() {
        StandInServer.maxPage = 50;
        server.stop();
    }

    @Test
    public void eachHeadersPageShowsItsCards() {
        d = TvUser.boot();
        // a film looked at (Viewed) and a serial wished, as a user does before browsing on
        TvUser.details(d, "film-GlassOrchard-0000");
        d.top().finish();
        // Finishing details returns to TvActivity, where the browse fragment is then looked up.
        d.runUntil(TvActivity.class, 1_000);
        TvBrowse browse = TvUser.fragment(d, TvBrowse.class);
        // The header's page is opened and the serial's card clicked, which leads to its details.
        TvUser.click(d, TvUser.header(d, browse, 124).getView(), TvUser.mem("serl-VelvetLedger-0000"));
        // The action is only present once details have loaded, so the click waits until it is
        // shown.
        TvUser.until(d, () -> TvUser.shown(TvUser.root(d.top())).stream().anyMatch(TvUser.action(1001L)), 8_000);
        TvUser.click(d, TvUser.root(d.top()), TvUser.action(1001L));
        d.runUntil(null, 1_000);
        d.top().finish();
        d.runUntil(TvActivity.class, 1_000);

        List<String> empty = new ArrayList<>();
        int pages = 0;
        for (int i = 0; i < browse.getAdapter().size(); i++) {
            // Only PageRow entries are counted, since other adapter rows have no page to open.
            if (!(browse.getAdapter().get(i) instanceof PageRow)) continue;
            PageRow row = (PageRow) browse.getAdapter().get(i);
            pages++;
            Fragment page = TvUser.header(d, browse, row.getHeaderItem().getId());
            // Pages with no visible cards are collected by header name, so a failure lists every
            // one of them.
            if (TvUser.shown(page.getView()).isEmpty()) empty.add(row.getHeaderItem().getName());
        }
        // The exact count catches a header added to or lost from the adapter.
        assertEquals(28, pages);
        assertEquals("pages without cards", "[]", empty.toString());
        // The first three texts on screen must be these items, in this order.
        assertEquals("[Settings, Sign out, reset cache]", d.texts().subList(0, 3).toString());
    }

    @Test
    public void aPageLoadsItsNextPagesUntilTheLastTill() {
        StandInServer.maxPage = 2; // the six releases in three pages, asked for as the selection nears the end
        d = TvUser.boot();
        VerticalGridSupportFragment releases = (VerticalGridSupportFragment) TvUser.header(d, TvUser.fragment(d, TvBrowse.class), 121);
        // At most three rounds are run, each selecting the last card and waiting for the adapter
        // to grow; with maxPage 2, the sizes go 2, 4, 6, so two rounds load all six.
        for (int n = 0; n < 3 && releases.getAdapter().size() < 6; n++) {
            int size = releases.getAdapter().size();
            releases.setSelectedPosition(size - 1); // the d-pad on the last card
            // size is a fresh local in each round, so the lambda compares against the count taken
            // before that round's selection.
            TvUser.until(d, () -> releases.getAdapter().size() > size, 3_000);
        }
        // Selecting the sixth card once all six are loaded must not fetch another page, as the
        // size check below confirms.
        releases.setSelectedPosition(5);
        d.runUntil(null, 1_000);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < releases.getAdapter().size(); i++) cards.add(((Mem) releases.getAdapter().get(i)).label());
        // The order shows each page was appended after the previous one.
        assertEquals("[Seven Minutes to Noon, The Paper Lantern, Harbor of Quiet Bells, The Glass Orchard, A Map for Sparrows, "
                + "Northbound Static]", cards.toString());
        assertEquals("no page after the last till", 6, releases.getAdapter().size());

        // the cards' pictures, loaded from the media host: one colour per film
        Set<Integer> colours = new HashSet<>();
        pictures(releases.getView(), colours);
        // At least three distinct colours show that the cards hold different loaded pictures.
        assertTrue("cards' pictures " + colours, colours.size() >= 3);
    }

    /** The centre colours of the pictures under this view. */
    private static void pictures(View v, Set<Integer> colours) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            // Only fully opaque centre pixels count, and integer halving picks the centre, so a 5
            // by 5 bitmap is sampled at (2,2).
            if (Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) == 255) colours.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        }
        // The walk visits every child, visible or not.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) pictures(((ViewGroup) v).getChildAt(i), colours);
    }
}
