/*
 * Base screen that, on creation, reads its starting intent, lets the subclass build its views,
 * then attaches a navigation drawer with an account header. While resumed it registers
 * updateHeader with Person, and it unregisters it on pause; updateHeader rebuilds the header with
 * one profile on the UI thread. A loading indicator appears one second after each resume unless
 * loaded() has already been called. Incoming view intents whose path starts with /mneme/ can set
 * Navigation.memid, both at creation and on later onNewIntent calls.
 */
package obmevio.omega.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.wang.avi.AVLoadingIndicatorView;

import obmevio.common.R;
import obmevio.omega.Navigation;
import obmevio.omega.UI;
import obmevio.omega.functions.Consumer;
import obmevio.omega.model.Mem;
import obmevio.omega.sebebe.Person;

public abstract class AbstractActivity extends AppCompatActivity {
    public static final String TAG = "AbstractActivity";

    /**
     * Packs a ViewModelData built from the target class's simple name and arg_view_model; arg is
     * not stored. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
     */
    static public Intent intent(Context context,Class<?> clazz, String arg_view_model, String arg) {
        return new Intent(context,clazz)
                .putExtra("arg_view_model",
                        new ViewModelData(clazz.getSimpleName(),arg_view_model,true, null, null, null)
                )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    static public void show(Context context, Class<?> clazz, String arg_view_model, String arg) {
        context.startActivity(intent(context,clazz,arg_view_model,arg));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        UI.init(this);
        UI.force_orientation(this);
        // Intent handling runs before setupUI, so setupUI can read whatever restoreState and
        // processIntent have set.
        restoreState(getIntent());
        processIntent(getIntent());
        setupUI();
        // Looked up after setupUI; if no view has this id the field is null, which later code
        // checks.
        toolbar = findViewById(R.id.toolbar);
        final AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header)
                .withOnAccountHeaderListener((view, profile, currentProfile) -> {
                    return false;
                })
                .build();

        DrawerBuilder result = new DrawerBuilder()
                .withAccountHeader(headerResult)
                .withActivity(this)
        ;
        // The drawer is bound to the toolbar only when the subclass allows it and a toolbar
        // exists; it is built either way.
        if (doSetupDrawer()) {
            if (toolbar != null)
                result.withToolbar(toolbar);
        }
        drawer = result.build();
        updateHeader = (mem) -> {
            runOnUiThread(() -> {
                // Clearing before adding keeps exactly one profile in the header, taken from the
                // latest Mem received.
                headerResult.clear();
                ProfileDrawerItem profile = new ProfileDrawerItem()
                        .withName(mem.label());
                if (mem.haveVisual()) {
                    profile.withIcon(mem.visualAvatar());
                }
                headerResult.addProfiles( profile);
            });

        };
        loading = findViewById(R.id.loading);
    }
    Consumer<Mem> updateHeader;
    Drawer drawer;
    protected Toolbar toolbar;

    @Override
    public void onResume() {
        super.onResume();
        if (updateHeader != null)
            Person.addOnIAM(updateHeader);
        if (toolbar != null)
            toolbar.invalidate();
        updateLabel();
        // After a 1000 ms delay, showLoading finds isLoaded true if loaded() ran within that
        // second, and then nothing appears.
        new Handler().postDelayed(()-> {
            showLoading();
        }, 1000);
        Navigation.onShowView(this,drawer);
    }
    @Override
    protected void onPause() {
        Person.removeOnIAM(updateHeader);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        if (intent == null)
            return;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri == null) return;
            String path = uri.getEncodedPath();
            Log.i(TAG,path);
            // The seven-character prefix /mneme/ is cut off and the rest is split on ';'. Example:
            // /mneme/d/42;c/movies gives d/42 and c/movies, and d/42 sets memid to 42; with
            // several d/ segments the last one wins.
            if (path == null || !path.startsWith("/mneme/")) return;
            path = path.substring(7).trim();
            String[] items = path.split(";");
            for (String item : items) {
                if (item.startsWith("c/")) {
                    if (item.endsWith("movies")) {

                    } else if (item.endsWith("serials")) {

                    }
                } else if (item.startsWith("d/")) {
                    Navigation.memid = item.substring(2);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when no drawer is open.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else
            super.onBackPressed();

    }

    private void showLoading() {
        if (loading == null) return;
        if (!isLoaded) {
            loading.show();
        }
    }

    private void hideLoading() {
        if (loading == null) return;
        loading.hide();
    }

    AVLoadingIndicatorView loading;
    /**
     * Set by loaded() and never cleared, so later resumes no longer show the indicator.
     */
    boolean isLoaded = false;

    public void loaded() {
        isLoaded = true;
        hideLoading();
    }

    protected boolean doSetupDrawer() {
        return true;
    }


    protected void restoreState(Intent intent) {
    }
    protected abstract void setupUI();
    protected void setupActionBar(ActionBar actionBar) {}
    public void updateLabel() {}
}
