/*
 * Builds a leanback settings screen with two list preferences, one labelled with the country
 * string and one with the language string, under an untitled category. list() fills each
 * ListPreference from Mem items and records every item by id in map, so the change listener can
 * turn the chosen string value back into its Mem. On a change, the listener writes the choice into
 * Person.json() when connected and sends a "store" call when authenticated. For both options it
 * then updates the locale and restarts TvActivity in a cleared task. The fragments stack, set by
 * the owner, is pushed on attach and popped on detach.
 */
package obmevio.omega.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceFragment
import java.util.Stack
import obmevio.omega.Json
import obmevio.omega.R
import obmevio.omega.SharedConfig
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.ConnectorHttp
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person

class PrefFragment : androidx.leanback.preference.LeanbackPreferenceFragment() {

    /**
     * Shared with the owner: each attach pushes this fragment and each detach pops the top entry;
     * while null, nothing is tracked.
     */
    var fragments: Stack<PreferenceFragment>? = null

    private val map = HashMap<String, Mem>()
    private val lists = mutableMapOf<Mem, ListPreference>()

    override fun onAttach(context: Context) {
        fragments?.push(this)
        super.onAttach(context)
    }

    override fun onDetach() {
        // Popping an empty Stack throws, so the size check comes first.
        if (fragments != null && !fragments!!.isEmpty()) fragments!!.pop()
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Gives the list focus on every resume so D-pad input lands on the preferences.
        listView.requestFocus()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.prefs)
        val screen = preferenceScreen!!

        screen.title = getString(R.string.settings)

        val category = PreferenceCategory(screen.context)
        // An empty title keeps the category header blank.
        category.title = ""
        screen.addPreference(category)

        // The default value is the id of the first item; each item's Pair key is the same "<option
        // id>.ISO" key the change listener later reads from that item's json.
        list(category, Mem.of("sts9joMeT-i7bMx2IfLz2g", getString(R.string.country)),
                listOf(Mem.of("R_ULONLnRbu06S1LeF7xNg", getString(R.string.country_USA), Pair.create("sts9joMeT-i7bMx2IfLz2g.ISO", "us")),
                        Mem.of("fN5DIstdTZCKrAuvgsUwSw", getString(R.string.country_RUS), Pair.create("sts9joMeT-i7bMx2IfLz2g.ISO", "ru"))),
                "R_ULONLnRbu06S1LeF7xNg")

        list(category, Mem.of("q4iLKVYmSoibImJ_9kOqBQ", getString(R.string.language)),
                listOf(Mem.of("DETd0SiBRSu20zzJuQBVrQ", getString(R.string.language_ENG), Pair.create("q4iLKVYmSoibImJ_9kOqBQ.ISO", "en")),
                        Mem.of("UF7GYX1IS_yBtfxsaa7Slg", getString(R.string.language_RUS), Pair.create("q4iLKVYmSoibImJ_9kOqBQ.ISO", "ru"))),
                "DETd0SiBRSu20zzJuQBVrQ")

        preferenceScreen = screen
    }

    fun list(category: PreferenceGroup, option: Mem, items: List<Mem>, def: String) {

        val list = ListPreference(category.context)
        lists[option] = list

        list.key = option.id()
        list.title = option.label()
        // With "%s" as summary, ListPreference shows the label of the selected entry.
        list.summary = "%s"
        // entries and entryValues are parallel arrays, so index i holds both the label and the id
        // of items[i].
        val entries = arrayOfNulls<CharSequence?>(items.size)
        val ids = arrayOfNulls<CharSequence?>(items.size)
        for (i in items.indices) {
            val item = items[i]
            entries[i] = item.label()
            ids[i] = item.id()
            // map is shared by both lists, so an item id repeated in another list would replace
            // the earlier Mem.
            map[item.id()] = item
        }
        list.entries = entries
        list.entryValues = ids

        // The stored value for this option wins over def; with no Person.IAM, no default is set at
        // all.
        Person.IAM?.let { iam -> list.setDefaultValue(iam.string(option.id(), def)) }

        list.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                if (Person.isConnected()) {
                    // An id missing from map returns false, so the new value is not saved.
                    val mem = map[newValue.toString()] ?: return false
                    val iam = Person.json()
                    iam.put(option.id(), mem.id())
                    // Copies the item's ISO field beside the chosen id, e.g. picking the item
                    // labelled language_RUS writes its "ru" under the ISO key.
                    if ("q4iLKVYmSoibImJ_9kOqBQ" == option.id()) {
                        iam.put("q4iLKVYmSoibImJ_9kOqBQ.ISO", mem.json().path("q4iLKVYmSoibImJ_9kOqBQ.ISO").asText())
                    } else if ("sts9joMeT-i7bMx2IfLz2g" == option.id()) {
                        iam.put("sts9joMeT-i7bMx2IfLz2g.ISO", mem.json().path("sts9joMeT-i7bMx2IfLz2g.ISO").asText())
                    }
                }
                if (Person.isAuthenticated()) {
                    // Sends the choice as an array with one object, [{"ref": <new value>}], after
                    // clearing the HTTP cache.
                    val refs = Json.mapper.createArrayNode()
                    val ref = Json.mapper.createObjectNode()
                    ref.put("ref", newValue.toString())
                    refs.add(ref)
                    ConnectorHttp.cleanupCache()
                    Function.async("store").p("subject", Person.id()).p("direction", option.id()).p("value", refs).httpNoCache()
                }

                if ("q4iLKVYmSoibImJ_9kOqBQ" == option.id() || "sts9joMeT-i7bMx2IfLz2g" == option.id()) {
                    val ctx = preference.context.applicationContext
                    SharedConfig.updateLocale(ctx)
                    val intent = Intent(ctx, TvActivity::class.java)
                    // NEW_TASK with CLEAR_TASK drops the current back stack, so every screen is
                    // created again under the updated locale.
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                }
                // Set on every accepted change, whether or not the person is connected or
                // authenticated.
                SharedConfig.reload = true
                return true
            }
        }

        category.addPreference(list)
    }

}
