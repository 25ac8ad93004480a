/*
 * Boots a TV user in @Before and checks the catalog grid screens. A group clicked on a header's
 * page opens CatalogTvActivity, a card there opens VideoDetailsActivity, and CatalogTvActivity can
 * also be started directly from a Mem built from JSON. grid waits for CatalogTvActivity and then
 * for its grid fragment to show something. It is called again after each drill-down click, so the
 * newest grid is the one read.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obmevio.omega.model.Mem;
import obmevio.omega.tv.CatalogTvActivity;
import obmevio.omega.tv.CatalogTvGridFragment;
import obmevio.omega.tv.TvActivity;
import obmevio.omega.tv.TvBrowse;
import obmevio.omega.tv.VideoDetailsActivity;
import standin.StandInServer;

/** TV job 18: the catalog pages' groups, their drill-down on next, and a leaf's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvUser.TV)
public class TvCatalogTest {
    private StandInServer server;
    private Driver d;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
        d = TvUser.boot();
    }

    @After
    public void stop() {
        server.stop();
    }

    private CatalogTvGridFragment grid() {
        d.runUntil(CatalogTvActivity.class, 3_000);
        CatalogTvGridFragment grid = TvUser.fragment(d, CatalogTvGridFragment.class);
        TvUser.until(d, () -> !TvUser.shown(grid.getView()).isEmpty(), 3_000);
        return grid;
    }

    @Test
    public void aGroupPageDrillsDownOnNextAndALeafOpensItsDetails() {
        Fragment genres = TvUser.header(d, TvUser.fragment(d, TvBrowse.class), 403);
        // The genre page must list its groups in exactly this order.
        assertEquals("[drama, mystery, comedy, documentary]", TvUser.labels(genres.getView()).toString());
        TvUser.click(d, genres.getView(), item -> item instanceof Mem && "mystery".equals(((Mem) item).label()));
        CatalogTvGridFragment mystery = grid();
        // The grid's title comes from the clicked group's label.
        assertEquals("mystery", mystery.getTitle());
        assertTrue(TvUser.labels(mystery.getView()).toString(), TvUser.labels(mystery.getView()).contains("Harbor of Quiet Bells"));
        TvUser.click(d, mystery.getView(), TvUser.mem("film-QuietBells-000000"));
        d.runUntil(VideoDetailsActivity.class, 3_000);
        // The details text appears only after the activity starts, so the wait comes before the
        // assertion.
        TvUser.until(d, () -> d.texts().contains("Harbor of Quiet Bells"), 5_000);
        assertTrue(d.texts().toString(), d.texts().contains("Harbor of Quiet Bells"));

        // Two finishes walk back through the catalog to TvActivity before another header is
        // opened.
        d.top().finish();
        d.runUntil(CatalogTvActivity.class, 1_000);
        d.top().finish();
        d.runUntil(TvActivity.class, 1_000);
        Fragment serialYears = TvUser.header(d, TvUser.fragment(d, TvBrowse.class), 501);
        TvUser.click(d, serialYears.getView(), item -> item instanceof Mem && "2022".equals(((Mem) item).label()));
        assertEquals("serials of 2022", "[The Velvet Ledger]", TvUser.labels(grid().getView()).toString());
    }

    @Test
    public void anUnknownSubjectLeavesAnEmptyGridWithItsTitle() {
        // The JSON's next value leads to no known subject, so the test expects the title from the
        // JSON and no cards.
        Mem nowhere = Mem.Companion.json("{\"ID\":\"group-nowhere\",\"SeBoOFVlTXWzqIWlwlJWpQ\":\"Nowhere\",\"next\":\"nowhere-000\"}");
        CatalogTvActivity.Companion.start(d.top(), nowhere, "GRtou1sGQr-n88G1RkVxRQ");
        d.runUntil(CatalogTvActivity.class, 3_000);
        // No cards are expected, so the test runs for two seconds instead of waiting for cards to
        // show.
        d.runUntil(null, 2_000);
        CatalogTvGridFragment grid = TvUser.fragment(d, CatalogTvGridFragment.class);
        assertEquals("Nowhere", grid.getTitle());
        assertEquals(0, grid.getAdapter().size());
    }

    @Test
    public void aDeeperGridKeepsItsClass() {
        Mem years = Mem.Companion.json("{\"ID\":\"J0su4EP9Am4sWL5M9Rkegw\",\"SeBoOFVlTXWzqIWlwlJWpQ\":\"Serials by years\",\"next\":\"J0su4EP9Am4sWL5M9Rkegw\"}");
        CatalogTvActivity.Companion.start(d.top(), years, "aRCfIBjVTvGU8MqqKbSshw");
        // After the year is clicked, the second grid() call must again find a
        // CatalogTvGridFragment, holding only the 2022 serial.
        TvUser.click(d, grid().getView(), item -> item instanceof Mem && "2022".equals(((Mem) item).label()));
        assertEquals("serials of 2022", "[The Velvet Ledger]", TvUser.labels(grid().getView()).toString());
    }
}
