/*
 * Opens a stream item from browse page 201 and checks its details and the hiding of its channel.
 * After boot and the click, the test waits for rows beyond the overview and collects their Mem
 * labels as the channel's videos. It then clicks action 3, "Hide channel", waits for it to show as
 * selected, and checks the user's record on the server. Back on the browse screen, page 201 is
 * reloaded to show that the channel's items are gone.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.leanback.widget.ListRow;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obmevio.omega.model.Mem;
import obmevio.omega.tv.TvActivity;
import obmevio.omega.tv.TvBrowse;
import obmevio.omega.tv.VideoItemDetailsActivity;
import obmevio.omega.tv.VideoItemDetailsFragment;
import obmevio.omega.tv.presenter.Action;
import standin.StandInServer;

/** TV job 20: a stream item's details, with its channel's videos, and hiding that channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvUser.TV)
public class TvVideoItemTest {
    private StandInServer server;

    @Before
    public void server() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aStreamItemShowsItsChannelsVideosAndHidesTheChannel() {
        Driver d = TvUser.boot();
        TvBrowse browse = TvUser.fragment(d, TvBrowse.class);
        TvUser.click(d, TvUser.header(d, browse, 201).getView(), TvUser.mem("vid-CoastOne-show-0001"));
        d.runUntil(VideoItemDetailsActivity.class, 3_000);
        VideoItemDetailsFragment f = TvUser.fragment(d, VideoItemDetailsFragment.class);
        // More than the overview row means the channel's videos have arrived.
        TvUser.until(d, () -> f.getAdapter().size() > 1, 5_000);
        List<String> videos = new ArrayList<>();
        // Row 0 is the overview; every later row is a ListRow of Mem cards.
        for (int i = 1; i < f.getAdapter().size(); i++) {
            ListRow row = (ListRow) f.getAdapter().get(i);
            for (int j = 0; j < row.getAdapter().size(); j++) videos.add(((Mem) row.getAdapter().get(j)).label());
        }
        assertEquals("[Harbour Lights: episode 12, Kitchen Table Live]", videos.toString());
        assertTrue(d.texts().toString(), d.texts().contains("Harbour Lights: episode 12"));

        TvUser.click(d, TvUser.root(d.top()), TvUser.action(3L)); // "Hide channel"
        TvUser.until(d, () -> TvUser.shown(TvUser.root(d.top())).stream()
                .anyMatch(item -> TvUser.action(3L).test(item) && ((Action) item).isSelected()), 3_000);
        // The user's record now holds an entry for the channel with this ref.
        assertTrue(server.dump("user-AliceMorrow-00001").contains("\"chan-CoastOne-00000001\":{\"ref\":\"HaSYuBBMTVG8lZSpJCZAEg\""));

        d.top().finish();
        d.runUntil(TvActivity.class, 1_000);
        // Moving to page 202 first makes header(201) wait for a new page fragment, so page 201 is
        // loaded again.
        TvUser.header(d, browse, 202);
        List<String> shows = TvUser.labels(TvUser.header(d, browse, 201).getView());
        assertEquals("the channel's items are gone", "[City Hall Tonight]", shows.toString());
    }
}
