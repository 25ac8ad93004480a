/*
 * Shows a settings screen whose checkboxes and choice lists are built in code by PrefsFragment,
 * inside a PreferenceActivity that uses an AppCompatDelegate for its toolbar. While building, the
 * fragment records every checkbox, every list and every list option in three static maps. The Done
 * action reads those maps to upload values, and cleanup empties them after Done and in onDestroy.
 * Single changes are saved as they happen. A list change sets the SharedConfig reload flag, so
 * leaving through Done or Back then restarts the app from StartupActivity.
 */
package obmevio.omega;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obmevio.omega.model.Mem;
import obmevio.omega.sebebe.ConnectorHttp;
import obmevio.omega.sebebe.Function;
import obmevio.omega.sebebe.Person;

public class PrefsActivity extends PreferenceActivity
{
    /**
     * Menu item id for the Done action. It is matched in the toolbar listener, and it also reaches
     * done() through the action view's click listener.
     */
    private static final int DONE = 1000;

    /**
     * Created on first use by delegate(). The lifecycle overrides forward to it so AppCompat views
     * and the toolbar work in this non-AppCompat activity.
     */
    private AppCompatDelegate mDelegate;

    /**
     * Checkbox per setting name, filled by twoStates. These maps are static, so their contents
     * outlive a single activity instance until cleanup runs.
     */
    protected static final Map<String, CheckBoxPreference> boxes = new HashMap<>();
    /**
     * Every list option keyed by its id, filled by list(). It turns a chosen entry value back into
     * its Mem.
     */
    protected static final Map<String, Mem> map = new HashMap<>();
    /**
     * List preference per related Mem, filled by list(). done() uploads each list's current
     * selection.
     */
    protected static final Map<Mem, ListPreference> lists = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory has to run before super.onCreate so the delegate can inflate
        // AppCompat views.
        delegate().installViewFactory();
        delegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_fst_startup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.confirm_settings);
        toolbar.setOnMenuItemClickListener(item -> {
            // Handles Done when the toolbar delivers the menu click itself.
            if (item.getItemId() == DONE)
            {
                done();
                return true;
            }
            return false;
        });

        // The fragment's onCreate fills the static maps, so they are populated only once this
        // transaction runs.
        getFragmentManager().beginTransaction().replace(R.id.pref_content, new PrefsFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item = menu.add(0, DONE, 0, R.string.done);

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View view = item.getActionView();

        // When the item has an action view, that view also needs its own click listener to reach
        // done().
        if (view != null) view.setOnClickListener(v -> done());

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Pushes the new configuration into the base resources, then recreates. The recreate runs
        // onDestroy and cleanup before a new fragment rebuilds the maps.
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());

        recreate();
    }

    private AppCompatDelegate delegate()
    {
        if (mDelegate == null) mDelegate = AppCompatDelegate.create(this, null);

        return mDelegate;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        delegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResId) { delegate().setContentView(layoutResId); }

    @Override
    protected void onPostResume() { super.onPostResume(); delegate().onPostResume(); }

    @Override
    protected void onStop() { super.onStop(); delegate().onStop(); }

    /**
     * The maps are cleared before the delegate is destroyed, so the next instance starts with them
     * empty.
     */
    @Override
    protected void onDestroy() { cleanup(); super.onDestroy(); delegate().onDestroy(); }

    private void setSupportActionBar(Toolbar toolbar) { delegate().setSupportActionBar(toolbar); }

    @Override
    public void onBackPressed()
    {
        // When a list choice has set the reload flag, Back restarts the app instead of just
        // closing.
        if (SharedConfig.getReload()) reloadApp(); else super.onBackPressed();
    }

    /**
     * Guards the upload in done() so repeated Done taps send it at most once per activity
     * instance.
     */
    boolean callDone = true;

    private void done()
    {
        SharedPreferences preferences = this.getSharedPreferences("obmevio", Context.MODE_PRIVATE);

        // Marks the first-run settings as confirmed with the value 2. If that write throws, the
        // key is removed instead.
        try { preferences.edit().putInt(StartupActivity.FIRSTRUN_SETTINGS, 2).apply(); } catch (Exception ignore) { preferences.edit().remove(StartupActivity.FIRSTRUN_SETTINGS).apply(); }

        if (callDone)
        {
            callDone = false;

            // Uploads happen only for an authenticated user; the screen still closes otherwise.
            if (Person.isAuthenticated())
            {
                JsonNode settings = Person.settings();

                for (Map.Entry<String, CheckBoxPreference> entry : boxes.entrySet())
                {
                    final String identify = entry.getKey();

                    // Names already present in the JsonNode from Person.settings() are skipped.
                    // Only missing ones are written locally and uploaded with the box's current
                    // state.
                    if (settings.has(identify)) continue;

                    boolean value = entry.getValue().isChecked();

                    Person.booleanToSetting(identify, value);

                    Function.async("store").p("subject", Person.id())
                                           .p("direction", "t_zkn7BlRmW0pRSC3Itp5Q")
                                           .p("identify", identify)
                                           .p("value", value)
                                           .httpNoCache();
                }

                for (Map.Entry<Mem, ListPreference> entry : lists.entrySet())
                {
                    Mem direction = entry.getKey();
                    // The selected entry value is an option id. A null or unknown id finds no Mem
                    // in map, and that list is skipped.
                    String value = entry.getValue().getValue();
                    Mem mem = map.get(value);

                    if (mem == null) continue;

                    // Each choice is sent twice: as a one-element array of {ref: id} under the
                    // list's own id, and as the bare ref object under the fixed direction, with
                    // the list id as identify.
                    ArrayNode mems = Json.INSTANCE.getMapper().createArrayNode();
                    ObjectNode refNode = Json.INSTANCE.getMapper().createObjectNode();
                    refNode.put("ref", value);

                    mems.add(refNode);

                    Function.async("store").p("subject", Person.id())
                                           .p("direction", direction.id())
                                           .p("value", mems)
                                           .httpNoCache();

                    Function.async("store").p("subject", Person.id())
                                           .p("direction", "t_zkn7BlRmW0pRSC3Itp5Q")
                                           .p("identify", direction.id())
                                           .p("value", refNode)
                                           .httpNoCache();
                }
            }

            // Restarts when a list change asked for it; otherwise the screen just closes.
            if (SharedConfig.getReload()) reloadApp(); else finish();
        }

        // Runs even when callDone is already false, so a repeat tap still empties the maps.
        cleanup();
    }

    private void cleanup()
    {
        boxes.clear();
        map.clear();
        lists.clear();
    }

    private void reloadApp()
    {
        // The flag is cleared first, so Back or Done from a later instance does not reload again
        // unless another list change sets it.
        SharedConfig.setReload(false);

        // Clears cached HTTP responses, reapplies the locale and drops Person.IAM, then starts
        // StartupActivity.
        ConnectorHttp.cache.cleanup();

        SharedConfig.updateLocale(this);

        Person.IAM = null; // for reinitialize

        startActivity(new Intent(this, StartupActivity.class));
        // finish removes this screen from the back stack behind the new StartupActivity.
        finish();
    }

    /**
     * Builds the preference tree in code: two choice lists followed by six categories holding
     * fifteen checkboxes. Each of them registers itself in the activity's static maps.
     */
    public static class PrefsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Activity activity = getActivity();
            PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(activity);

            // The last argument is the fallback option id passed to Person.IAM.string when no
            // value is stored for the list's id.
            list(preferenceScreen, Mem.Companion.of("sts9joMeT-i7bMx2IfLz2g", getString(R.string.country)),
                                   Arrays.asList(Mem.Companion.of("R_ULONLnRbu06S1LeF7xNg", getString(R.string.country_USA), Pair.create("sts9joMeT-i7bMx2IfLz2g.ISO", "us")),
                                                 Mem.Companion.of("fN5DIstdTZCKrAuvgsUwSw", getString(R.string.country_RUS), Pair.create("sts9joMeT-i7bMx2IfLz2g.ISO", "ru"))),
                                   "R_ULONLnRbu06S1LeF7xNg");

            list(preferenceScreen, Mem.Companion.of("q4iLKVYmSoibImJ_9kOqBQ", getString(R.string.language)),
                                   Arrays.asList(Mem.Companion.of("DETd0SiBRSu20zzJuQBVrQ", getString(R.string.language_ENG), Pair.create("q4iLKVYmSoibImJ_9kOqBQ.ISO", "en")),
                                                 Mem.Companion.of("UF7GYX1IS_yBtfxsaa7Slg", getString(R.string.language_RUS), Pair.create("q4iLKVYmSoibImJ_9kOqBQ.ISO", "ru"))),
                                   "DETd0SiBRSu20zzJuQBVrQ");

            PreferenceCategory inlinePrefDiff = new PreferenceCategory(activity);
            preferenceScreen.addPreference(inlinePrefDiff);
            inlinePrefDiff.setTitle(R.string.show_free_movies_and_tv_serials_of);

            // The same three-argument call pattern repeats per category. Its last argument is the
            // state used when nothing is stored for that name.
            twoStates(inlinePrefDiff, "Yd2heDmQBP8G1JWg_AmNPg", R.string.youtube, true);
            twoStates(inlinePrefDiff, "GXZVwPPtDsgMsdVZgTGYPA", R.string.ivi, false);
            twoStates(inlinePrefDiff, "lHmWTMcjA84_USqCuWdtXQ", R.string.megogo, false);

            PreferenceCategory inlinePrefSubscr = new PreferenceCategory(activity);
            preferenceScreen.addPreference(inlinePrefSubscr);
            inlinePrefSubscr.setTitle(R.string.have_subscription_on);

            // ivi and megogo appear again here under different setting names, so these boxes are
            // stored apart from the ones above.
            twoStates(inlinePrefSubscr, "E6CsBvmqCs47k-l-nIbWqw", R.string.ivi, false);
            twoStates(inlinePrefSubscr, "nq9vis1kB8gIcxalpNAjyg", R.string.megogo, false);
            twoStates(inlinePrefSubscr, "ZFet1D3iCTYsGg0avWAwqw", R.string.spb_tv, false);

            PreferenceCategory notifyMe0 = new PreferenceCategory(activity);
            preferenceScreen.addPreference(notifyMe0);
            notifyMe0.setTitle(R.string.notify_about_premiere_in_cinema);

            twoStates(notifyMe0, "UfdQ0m_pQl-uPS-Ahhwv3Q", R.string.for_significant_movies, true);
            twoStates(notifyMe0, "-oKy8aUQTveYRoxUn1PPqA", R.string.for_movies_with_wish_mark, true);

            PreferenceCategory notifyMe1 = new PreferenceCategory(activity);
            preferenceScreen.addPreference(notifyMe1);
            notifyMe1.setTitle(R.string.notify_about_releases);

            twoStates(notifyMe1, "4BrAXxY-S02nvR3Au2_Afw", R.string.for_significant_movies, true);
            twoStates(notifyMe1, "9H4zBxV7T7-zPSKYpvi1ng", R.string.for_movies_with_wish_mark, true);

            PreferenceCategory notifyme5 = new PreferenceCategory(activity);
            preferenceScreen.addPreference(notifyme5);
            notifyme5.setTitle(R.string.notify);

            twoStates(notifyme5, "M1BPkOfXQGSANGPIuzUhtA", R.string.about_the_main_expectations_of_the_film_distribution, true);
            twoStates(notifyme5, "WGOgHkiHSo-WL9Z_hJQgww", R.string.about_movies_that_have_become_popular, true);
            twoStates(notifyme5, "DsYPDCjAS8m12ETdm6ANHg", R.string.about_all_movie_releases, false);

            PreferenceCategory notifyme6 = new PreferenceCategory(activity);
            preferenceScreen.addPreference(notifyme6);
            notifyme6.setTitle(R.string.social);

            twoStates(notifyme6, "ZkQaZEE0QBm-JA4Ns8QBEA", R.string.notify_about_friends_updates, true);
            twoStates(notifyme6, "5hsuvJgTR2C9enW7atP1Qg", R.string.let_friends_see_my_ratings, true);

            // The tree becomes the fragment's screen only after every list and category has been
            // added.
            setPreferenceScreen(preferenceScreen);
        }

        /**
         * Adds a checkbox keyed by name. Its initial state comes from the stored setting, with
         * rollback as the fallback. Each change is saved locally and, when authenticated, sent to
         * the server.
         */
        private void twoStates(PreferenceGroup group, String name, int stringId, boolean rollback)
        {
            CheckBoxPreference preference = new CheckBoxPreference(group.getContext());

            group.addPreference(preference);
            preference.setSummary(stringId);
            preference.setDefaultValue(rollback);

            // The state is set directly. setDefaultValue above only records the same fallback on
            // the preference.
            preference.setChecked(Person.settingToBoolean(name, rollback));

            // A repeated name would replace the earlier box in boxes, and done() would then see
            // only the last one.
            boxes.put(name, preference);

            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                // Any newValue other than Boolean.TRUE, including null, counts as unchecked.
                boolean value = Boolean.TRUE.equals(newValue);

                // The local setting is written even when the user is not authenticated. Only the
                // upload depends on authentication.
                Person.booleanToSetting(name, value);

                if (Person.isAuthenticated())
                {
                    Function.async("store").p("subject", Person.id())
                                           .p("direction", "t_zkn7BlRmW0pRSC3Itp5Q")
                                           .p("identify", name)
                                           .p("value", value)
                                           .httpNoCache();
                }

                // Returning true lets the checkbox take the new state.
                return true;
            });
        }

        /**
         * Builds a ListPreference whose entries show option labels and whose values are option
         * ids. It registers the list under related in lists and each option by id in map, then
         * adds the list to group last.
         */
        public void list(PreferenceGroup group, Mem related, List<Mem> mems, String rollback)
        {
            ListPreference preference = new ListPreference(group.getContext());

            lists.put(related, preference);

            preference.setTitle(related.label());
            // ListPreference replaces %s with the label of the currently selected entry.
            preference.setSummary("%s");

            CharSequence[] entries = new CharSequence[mems.size()];
            CharSequence[] values = new CharSequence[mems.size()];

            for (int i = 0; i < mems.size(); i++)
            {
                Mem sub = mems.get(i);

                entries[i] = sub.label();
                values[i] = sub.id();

                // Options that share an id across lists would overwrite one another in map.
                map.put(sub.id(), sub);
            }

            preference.setEntries(entries);
            preference.setEntryValues(values);

            // Without Person.IAM no default is set. getValue can then be null, and done() skips
            // this list.
            if (Person.IAM != null) preference.setDefaultValue(Person.IAM.string(related.id(), rollback));

            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                // The local profile is updated only when connected. An id not found in map rejects
                // the change by returning false.
                if (Person.isConnected())
                {
                    Mem option = map.get(newValue.toString());

                    if (option == null) return false;

                    ObjectNode iAM = Person.json();

                    // The chosen option's id is written into the JSON from Person.json() under the
                    // list's id.
                    iAM.put(related.id(), option.id());

                    // For this list, the option's ISO value is copied as well. The locale is then
                    // reapplied, and ProfileActivity starts in a cleared task, which closes this
                    // screen.
                    if ("q4iLKVYmSoibImJ_9kOqBQ".equals(related.id()))
                    {
                        iAM.put("q4iLKVYmSoibImJ_9kOqBQ.ISO", option.json().path("q4iLKVYmSoibImJ_9kOqBQ.ISO").asText());

                        Context context = preference1.getContext().getApplicationContext();

                        SharedConfig.updateLocale(context);

                        startActivity(new Intent(context, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                    else if ("sts9joMeT-i7bMx2IfLz2g".equals(related.id()))
                    {
                        // For this list, only the ISO value is copied; no restart happens.
                        iAM.put("sts9joMeT-i7bMx2IfLz2g.ISO", option.json().path("sts9joMeT-i7bMx2IfLz2g.ISO").asText());
                    }
                }

                // Separately from the connected branch, an authenticated user's choice is uploaded
                // as a one-element array of {ref: id} under the list's id.
                if (Person.isAuthenticated())
                {
                    ArrayNode refs = Json.INSTANCE.getMapper().createArrayNode();
                    ObjectNode refNode = Json.INSTANCE.getMapper().createObjectNode();
                    refNode.put("ref", newValue.toString());

                    refs.add(refNode);

                    Function.async("store").p("subject", Person.id())
                                           .p("direction", related.id())
                                           .p("value", refs)
                                           .httpNoCache();
                }

                // Every accepted change sets the reload flag, even when neither branch above ran.
                // Back or Done then goes through reloadApp.
                SharedConfig.setReload(true);

                return true;
            });

            // The list joins the group only after its entries, values and default are set.
            group.addPreference(preference);
        }
    }
}
