/*
 * Shows a grouped list built from two server requests: load first fetches the parent groups
 * related to one root id, then requestData fetches that root's children and sorts them into those
 * groups by position. The groups arrive as a JSON array whose i-th element receives the i-th
 * bucket of children in its "inside" array, so the order of the parent response decides which
 * group shows which bucket. onCreate starts the chain with the view model's class id. Once the
 * filled array comes back, it turns each group into a ViewState, replaces the fragment's view
 * state and refreshes the adapter; any failure only logs and shows a connection error.
 */
package obmevio.omega.pages.wish;

import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import obmevio.common.R;
import obmevio.omega.fragments.GroupsFragment;
import obmevio.omega.fragments.ViewState;
import obmevio.omega.fragments.ViewsState;
import obmevio.omega.functions.Consumer;
import obmevio.omega.model.Mem;
import obmevio.omega.sebebe.Function;
import obmevio.omega.utils.Helpers;

public class WishFragment extends GroupsFragment {

    public static final String TAG = "Wish";

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        // Only one root id is passed, so requestData builds exactly four direction calls.
        load(this, new String[]{getMViewsModel().getClassId()},
                nodes -> {
                    List<ViewState> items = new ArrayList<>(nodes.size());

                    for (final JsonNode node : nodes) {
                        Mem mem = new Mem(node);
                        // a view may name the card page class that shows it
                        items.add(new ViewState(mem, node.path("viewClass").asText(null)));
                    }

                    setMViewsState(new ViewsState(items));

                    getAdapter().notifyDataSetChanged();
                },
                (e) -> {
                    // Concatenating with "" turns a null message into the text "null" instead of
                    // passing null to the log.
                    Log.e(TAG, "" + e.getMessage(), e);
                    showSnackbar(R.string.connection_error);
                });
    }

    public static void load(
            GroupsFragment fragment, String[] rootIds,
            Consumer<JsonNode> callback, Consumer<IOException> error
    ) {
        // Only the first root id narrows the parent query; the whole array is still forwarded to
        // requestData.
        String rootId = rootIds[0];
        Function parents = Function.async("list_with_details")
                .p("subject", "WttaLvW-S0iMa8vyfByJbQ")
                .p("direction", new Function[]{Function.call("join")
                        .p("ids", "B-8gy0GWQDWpg4uzf09K0w", rootId)})
                .p("details",
                        "SeBoOFVlTXWzqIWlwlJWpQ",
                        "jpCXXb14RkKDgNl7t7hWkw",
                        "QojewS5MQJqAtZRYUhvrxw")
                .p("doJoin", new Function[]{Function.call("join")
                        .p("ids", "B-8gy0GWQDWpg4uzf09K0w", rootId)});
        parents.http(fragment, (data) -> {
                    JsonNode inside = data.path("inside");
                    for (final JsonNode parent : inside) {
                        // withArray creates an empty "inside" array on parents that lack one, so
                        // requestData can append to every parent without checking.
                        parent.withArray("inside");
                    }
                    requestData(fragment, rootIds, inside, callback, error);
                    // The handler returns null and no callback is given here; the caller's
                    // callback is reached only through requestData.
                    return null;
                },
                null,
                error);
    }

    private static void requestData(
            GroupsFragment fragment, String[] rootIds, JsonNode nodes,
            Consumer<JsonNode> callback, Consumer<IOException> error
    ) {
        final String[] details = {"hd1OgVEIT4mm4H-8dbx_mw",
                "SeBoOFVlTXWzqIWlwlJWpQ",
                "J_idf4PaR7WBF8v-z2zaxA",
                "wpokcQiMQPG0C3JPiFTCQg",
                "f5VR4LA4QGaBfMvLX4Bodw",
                "h8J4I1DeTc2RBZEc1J4jWg",
                "T_FTBnA-SZmaMfO7kTxVAQ",
                "TluxwFsoTJ-4qHTm3K2yBA",
                "6ZihyIJQQ02C_lbKklrVSw",
                "-RU3QjV4RmOs3ZRNRA76zQ"};

        // Four direction calls per root id, one for each fixed id paired with it below; with one
        // root the array holds four.
        Function[] dirs = new Function[rootIds.length * 4];
        int index = 0;
        for (String rootId : rootIds) {
            dirs[index++] = Function.call("instance")
                    .p("ids", rootId, "nGyFh_IiQlqEGHtm_Z-88Q");

            dirs[index++] = Function.call("instance")
                    .p("ids", rootId, "fWXaAzeYSUKsO1BAy9Vzlg");

            dirs[index++] = Function.call("instance")
                    .p("ids", rootId, "YG2-M-QURmeybNoqjq0PBw");

            dirs[index++] = Function.call("instance")
                    .p("ids", rootId, "hHb2SovsQdWSRyJ6MD23Dw");
        }

        Function children = Function.async("list_with_details")
                .p("subject", "B-8gy0GWQDWpg4uzf09K0w")
                .p("direction", dirs)
                .p("details", details)
                .p("descending", true);
        children.http(fragment, (data) -> {
                    // Release times are compared against this single instant, so every child is
                    // classified against the same "now".
                    long now = Calendar.getInstance().getTimeInMillis();
                    // One bucket per parent, matched by index: bucket i ends up in parent i. The
                    // switch below writes to buckets 0 to 4, so it relies on the parent response
                    // holding at least five entries; any extra parents stay empty.
                    List<List<JsonNode>> filtered = new ArrayList<>(nodes.size());
                    for (int i = 0; i < nodes.size(); i++) {
                        filtered.add(new ArrayList<>(100));
                    }

                    JsonNode inside = data.path("inside");
                    for (final JsonNode node : inside) {
                        Mem mem = new Mem(node);
                        String perception = mem.perception();
                        // Children without a perception value are dropped entirely.
                        if (perception == null) continue;

                        Calendar releaseDate = Helpers.release(mem);
                        // A missing release date becomes 0, which the bucket tests below treat as
                        // not yet released.
                        long release = releaseDate != null ? releaseDate.getTimeInMillis() : 0;

                        // The millisecond release time is stored on the item so the sort below can
                        // read it back as "release_date".
                        mem.json().put("release_date", release);

                        List<JsonNode> list;
                        switch (perception) {
                            case "nGyFh_IiQlqEGHtm_Z-88Q":
                                // For this perception, a release in the past goes to bucket 1 and
                                // anything else (no date or a future date) to bucket 0; a release
                                // of 0 fails release != 0 and lands in bucket 0.
                                list = filtered.get(release != 0 && release < now ? 1 : 0);
                                break;
                            case "fWXaAzeYSUKsO1BAy9Vzlg":
                                list = filtered.get(release != 0 && release < now ? 2 : 0);
                                break;
                            default:
                                // Any other perception goes to bucket 4, whatever its release.
                                list = filtered.get(4);
                                break;
                        }
                        list.add(node);

                        // A child with this flag set to true is also added to bucket 3, so it can
                        // appear in two groups.
                        if (mem.json().path("hHb2SovsQdWSRyJ6MD23Dw").asBoolean(false)) {
                            filtered.get(3).add(node);
                        }
                    }

                    for (int i = 0; i < filtered.size(); i++) {
                        List<JsonNode> list = filtered.get(i);

                        // Only the two released buckets are sorted; the others keep the server
                        // order, which the request asks to be descending.
                        if (i == 1 || i == 2) {
                            Collections.sort(list, (o1, o2) -> {
                                long l1 = o1.path("release_date").asLong(0);
                                long l2 = o2.path("release_date").asLong(0);
                                // The reversed comparison puts the newest release first: release
                                // dates 100, 300, 200 come out as 300, 200, 100.
                                return l1 < l2 ? 1 : l1 == l2 ? 0 : -1;
                            });
                        }

                        ((ArrayNode) nodes.get(i).withArray("inside")).addAll(list);
                    }

                    // The parents array itself is returned, now carrying the children; http is
                    // handed the caller's callback alongside this handler.
                    return nodes;
                },
                callback,
                error);
    }

}
