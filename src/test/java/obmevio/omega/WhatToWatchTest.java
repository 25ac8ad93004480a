/*
 * Robolectric tests of the What to watch screen, whose two CardStackViews show cards from the
 * oracle function; the screen is reached from StartupActivity through the main screen's tab and
 * its button. picks() calls the oracle itself and counts the labels its two sets name. top() reads
 * a stack's front label from the toast that a tap on the card shows. Together these let the tests
 * compare the screen with the oracle's answer. StandInServer.down is static and shared, so the
 * failure test removes its mark in finally.
 */
package obmevio.omega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.pages.wtw.WhatToWatchActivity;
import obmevio.omega.sebebe.Function;
import standin.StandInServer;

/** Job 11: what to watch, two card stacks of the oracle's picks. */
@RunWith(RobolectricTestRunner.class)
public class WhatToWatchTest {
    private StandInServer server;

    @Before
    public void serverAndReturningUser() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/server/data.json"));
        Driver.returningUser(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void bothStacksHoldTheOraclesPicksAndASwipeBringsTheNextCard() throws Exception {
        Driver d = new Driver();
        Activity wtw = whatToWatch(d);
        CardStackView first = wtw.findViewById(R.id.cardStackView1), second = wtw.findViewById(R.id.cardStackView2);
        Map<String, Integer> picks = picks();
        // The sum of the counts, not the number of distinct labels, must equal the card count: for
        // example, a film named in both sets counts 2 and gives two cards.
        assertEquals(picks.values().stream().mapToInt(Integer::intValue).sum(), first.getAdapter().getItemCount());
        assertEquals(first.getAdapter().getItemCount(), second.getAdapter().getItemCount());
        assertTrue(picks.containsKey(top(first)));

        // the user drags the first stack's top card to the right, past the threshold
        float y = first.getHeight() / 2f;
        // The three events lie on one line at mid height, at 0.2, then 0.5, then 0.8 of the width:
        // on a 400-pixel-wide stack that is 80, 200 and 320, a 240-pixel drag to the right.
        touch(first, MotionEvent.ACTION_DOWN, first.getWidth() * 0.2f, y);
        touch(first, MotionEvent.ACTION_MOVE, first.getWidth() * 0.5f, y);
        touch(first, MotionEvent.ACTION_UP, first.getWidth() * 0.8f, y);
        d.runUntil(null, 1_000);
        // Top position 1 means exactly one card has gone; the last child, drawn in front, must now
        // be the card at adapter position 1.
        assertEquals(1, ((CardStackLayoutManager) first.getLayoutManager()).getTopPosition());
        assertEquals(1, first.getChildAdapterPosition(first.getChildAt(first.getChildCount() - 1)));
        assertTrue(picks.containsKey(top(first)));
        // The swipe moves only the stack it was made on.
        assertEquals(0, ((CardStackLayoutManager) second.getLayoutManager()).getTopPosition());
    }

    @Test
    public void whenTheOracleFailsBothStacksStayEmpty() {
        StandInServer.down.add("oracle");
        try {
            Activity wtw = whatToWatch(new Driver());
            // A failed oracle leaves the stacks with no adapter at all, not an empty one.
            assertNull(((CardStackView) wtw.findViewById(R.id.cardStackView1)).getAdapter());
            assertNull(((CardStackView) wtw.findViewById(R.id.cardStackView2)).getAdapter());
        } finally {
            StandInServer.down.remove("oracle");
        }
    }

    /** From the main screen's What to watch tab, its button. */
    private static Activity whatToWatch(Driver d) {
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        assertTrue(d.runUntil(NavActivity.class, 20_000) instanceof NavActivity);
        ((NavActivity) d.top()).getBNav().setSelectedItemId(R.id.nav_what_to_watch);
        d.runUntil(null, 1_000);
        d.top().findViewById(R.id.buttonWtW).performClick();
        Activity wtw = d.runUntil(WhatToWatchActivity.class, 5_000);
        d.runUntil(null, 3_000);
        return wtw;
    }

    /** The label of the stack's front card, as a tap on it shows. */
    private static String top(CardStackView stack) {
        // If the click raised no toast, the text of an earlier one, or null, comes back instead.
        stack.getChildAt(stack.getChildCount() - 1).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The labels of the films the oracle picks, with how many times its sets name each. */
    private static Map<String, Integer> picks() throws Exception {
        JsonNode answer;
        try (Response r = Function.call("oracle").p("context", "GRtou1sGQr-n88G1RkVxRQ").p("limit", 10).httpCall().execute()) {
            answer = Json.INSTANCE.getMapper().readTree(r.body().string());
        }
        Map<String, String> pool = new HashMap<>();
        // First pass: each element with a p field is a pool film, mapped from its ID to the text
        // under SeBoOFVlTXWzqIWlwlJWpQ.
        for (JsonNode e : answer) if (e.has("p")) pool.put(e.path("ID").asText(), e.path("SeBoOFVlTXWzqIWlwlJWpQ").asText());
        Map<String, Integer> picks = new HashMap<>();
        for (JsonNode e : answer) {
            if (!e.has("isBest")) continue;
            for (String set : new String[]{"hrMMsqCxT4qJUx4amNjb6g", "M4Vto_MDTFiVy89eDvbIew"}) {
                // Only isBest elements count; a ref whose ID is not in the pool is counted under
                // the key null, which HashMap allows.
                for (JsonNode ref : e.path(set)) picks.merge(pool.get(ref.path("ref").asText()), 1, Integer::sum);
            }
        }
        return picks;
    }
}
