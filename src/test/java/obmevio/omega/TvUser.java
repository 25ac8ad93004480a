package obmevio.omega;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import obmevio.omega.model.Mem;
import obmevio.omega.tv.TvActivity;
import obmevio.omega.tv.TvBrowse;
import obmevio.omega.tv.VideoDetailsActivity;
import obmevio.omega.tv.VideoDetailsFragment;
import obmevio.omega.tv.presenter.Action;
import obmevio.omega.tv.presenter.ColoredItem;

import org.robolectric.RuntimeEnvironment;

/**
 * What a user does at a TV device (AppRun.tv's device): boots the app from its launcher, picks
 * headers, and clicks the cards, actions and tags the app's own presenters show.
 */
final class TvUser {
    /** The TV device's qualifiers, as AppRun.tv has them. */
    static final String TV = "w960dp-h540dp-land-television-mdpi";

    private TvUser() {
    }

    /** Starts the launcher on a TV device and waits for the browse screen. */
    static Driver boot() {
        Driver d = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class));
        d.runUntil(TvActivity.class, 20_000);
        d.runUntil(null, 2_000);
        return d;
    }

    /** Starts this intent on a TV device. */
    static Driver start(Intent intent) {
        Driver.tvDevice();
        Driver d = new Driver();
        d.start(intent);
        return d;
    }

    /** The names of the browse screen's headers. */
    static List<String> headers(BrowseSupportFragment browse) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < browse.getAdapter().size(); i++) {
            Row row = (Row) browse.getAdapter().get(i);
            if (row.getHeaderItem() != null) out.add(row.getHeaderItem().getName());
        }
        return out;
    }

    /** The first fragment of this type on the top screen, children included. */
    static <T> T fragment(Driver d, Class<T> type) {
        T found = fragment(((FragmentActivity) d.top()).getSupportFragmentManager().getFragments(), type);
        assertNotNull("no " + type.getSimpleName() + " on " + d.top(), found);
        return found;
    }

    private static <T> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = fragment(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Selects the header with this id, as the d-pad does, and returns the page it shows. */
    static Fragment header(Driver d, BrowseSupportFragment browse, long id) {
        for (int i = 0; i < browse.getAdapter().size(); i++) {
            Object row = browse.getAdapter().get(i);
            if (row instanceof PageRow && ((PageRow) row).getHeaderItem().getId() == id) {
                Fragment before = browse.getSelectedPosition() == i ? null : browse.getMainFragment();
                browse.setSelectedPosition(i, false);
                until(d, () -> browse.getMainFragment() != before && browse.getMainFragment().getView() != null
                        && !shown(browse.getMainFragment().getView()).isEmpty(), 4_000);
                return browse.getMainFragment();
            }
        }
        throw new AssertionError("no header " + id);
    }

    /** The items that the lists under this view show, in view order. */
    static List<Object> shown(View root) {
        List<Object> out = new ArrayList<>();
        find(root, item -> {
            out.add(item);
            return false;
        });
        return out;
    }

    /** The labels of the Mem items shown under this view. */
    static List<String> labels(View root) {
        List<String> out = new ArrayList<>();
        for (Object item : shown(root)) if (item instanceof Mem) out.add(((Mem) item).label());
        return out;
    }

    /** Runs the app until done holds, for up to millis. */
    static void until(Driver d, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) d.step();
    }

    /** From the browse screen, a film's card on the releases page clicked: its details, loaded. */
    static VideoDetailsFragment details(Driver d, String id) {
        click(d, header(d, fragment(d, TvBrowse.class), 121).getView(), mem(id));
        until(d, () -> d.top() instanceof VideoDetailsActivity
                && shown(root(d.top())).stream().anyMatch(item -> item instanceof ColoredItem), 8_000);
        return fragment(d, VideoDetailsFragment.class);
    }

    /** Presses the button showing this text (guided actions, preferences, dialogs). */
    static void press(Driver d, String text) {
        until(d, () -> ShellTest.find(root(d.top()), text) != null, 3_000);
        View v = ShellTest.find(root(d.top()), text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        assertNotNull("no button " + text + " in " + d.texts(), v);
        v.performClick();
        d.runUntil(null, 500);
    }

    /** Clicks the shown view of the first item that matches, as a press of the OK key does. */
    static void click(Driver d, View root, Predicate<Object> item) {
        until(d, () -> find(root, item) != null, 3_000);
        view(root, item).performClick();
        d.runUntil(null, 500);
    }

    /** The shown view of the first item that matches. */
    static View view(View root, Predicate<Object> item) {
        View v = find(root, item);
        assertNotNull("not shown: " + shown(root), v);
        return v;
    }

    static Predicate<Object> action(long id) {
        return item -> item instanceof Action && ((Action) item).getId() == id;
    }

    static Predicate<Object> mem(String id) {
        return item -> item instanceof Mem && id.equals(((Mem) item).id());
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static View find(View v, Predicate<Object> wanted) {
        if (!v.isShown()) return null;
        if (v.getParent() instanceof RecyclerView) {
            RecyclerView.ViewHolder h = ((RecyclerView) v.getParent()).getChildViewHolder(v);
            if (h instanceof ItemBridgeAdapter.ViewHolder && wanted.test(((ItemBridgeAdapter.ViewHolder) h).getItem())) {
                return ((ItemBridgeAdapter.ViewHolder) h).getViewHolder().view; // the presenter's view, in any shadow
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }
}
