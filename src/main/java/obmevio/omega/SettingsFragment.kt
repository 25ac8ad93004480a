/*
 * Builds the profile settings screen in code: a read-only description row, an editable name, and
 * two single-choice lists for country and language, each backed by Mem items. Each name or list
 * change goes into the local Person first and, when a person is authenticated, is also sent with
 * an asynchronous "store" call. The fragment keeps created checkboxes, list preferences and every
 * listed item in three maps, so list() can resolve a chosen id to its Mem. A language change also
 * refreshes the locale through SharedConfig and restarts ProfileActivity.
 */
package obmevio.omega

import android.content.Intent
import android.os.Bundle
import android.util.Pair

import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup

import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person

class SettingsFragment : PreferenceFragmentCompat() {

  var callDone = true
  /**
   * Checkboxes made by twoStates, keyed by their setting id.
   */
  val boxes: MutableMap<String, CheckBoxPreference> = HashMap()
  /**
   * Every item offered by any list, keyed by its id; it is shared across lists, so an id repeated
   * in a later list overwrites the earlier entry.
   */
  val map: MutableMap<String, Mem> = HashMap()
  /**
   * One list preference per option, filled by list().
   */
  val lists: MutableMap<Mem, ListPreference> = HashMap()

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    val context = preferenceManager.context

    val root = preferenceManager.createPreferenceScreen(context)

    label(root, "description", getString(R.string.profile_access_by_swipe))
    edit(root, "SeBoOFVlTXWzqIWlwlJWpQ", R.string.name, Person.IAM.label())

    val country = Mem.of("sts9joMeT-i7bMx2IfLz2g", getString(R.string.country))
    val countries = listOf(
        Mem.of("R_ULONLnRbu06S1LeF7xNg", getString(R.string.country_USA), Pair.create("sts9joMeT-i7bMx2IfLz2g.ISO", "us")),
        Mem.of("fN5DIstdTZCKrAuvgsUwSw", getString(R.string.country_RUS), Pair.create("sts9joMeT-i7bMx2IfLz2g.ISO", "ru")))
    // toMap keeps the listOf order, so entries appear as written, and the USA item's id is the
    // default when the person has no stored value.
    list(root, country, countries.map { it.id() to it }.toMap(), "R_ULONLnRbu06S1LeF7xNg")

    val language = Mem.of("q4iLKVYmSoibImJ_9kOqBQ", getString(R.string.language))
    val languages = listOf(
        Mem.of("DETd0SiBRSu20zzJuQBVrQ", getString(R.string.language_ENG), Pair.create("q4iLKVYmSoibImJ_9kOqBQ.ISO", "en")),
        Mem.of("UF7GYX1IS_yBtfxsaa7Slg", getString(R.string.language_RUS), Pair.create("q4iLKVYmSoibImJ_9kOqBQ.ISO", "ru")))
    list(root, language, languages.map { it.id() to it }.toMap(), "DETd0SiBRSu20zzJuQBVrQ")

    preferenceScreen = root

  }

  /**
   * Empties the lookup maps only; preferences already on screen stay, and a list listener that
   * then finds no item in map skips the local person update.
   */
  fun cleanup() {
    boxes.clear()
    map.clear()
    lists.clear()
  }

  /**
   * Adds a non-selectable EditTextPreference that only shows text in its summary; it gets a key
   * but no title or dialog.
   */
  private fun label(root: PreferenceGroup, id: String, description: String) {
    val edit = EditTextPreference(root.context)
    root.addPreference(edit)

    edit.setSelectable(false)
    edit.key = id
    edit.summary = description
  }

  /**
   * Adds an editable text field using the profile edit dialog layout; its title shows the current
   * value, falling back to def.
   */
  private fun edit(root: PreferenceGroup, id: String, descId: Int, def: String) {
    val edit = EditTextPreference(root.context)
    root.addPreference(edit)

    edit.key = id
    edit.setSummary(descId)
    edit.setDialogTitle(descId)
    edit.dialogLayoutResource = R.layout.activity_profile_edit
    edit.setDefaultValue(def)
    // The field is read where stringToSetting writes it: top-level in the person
    edit.title = Person.json().path(id).asText(def)
    // Returning true lets the preference persist the new text after it is shown as the title,
    // saved locally and, when authenticated, pushed with push set.
    edit.setOnPreferenceChangeListener { preference, newValue ->
      val s = newValue.toString()
      preference.title = s
      Person.stringToSetting(id, s)
      if (Person.isAuthenticated()) {
        Function.async("store").p("subject", Person.id()).p("direction", id).p("value", s).p("push", true).httpNoCache()
      }
      true
    }
  }
	
	/**
	 * Adds a checkbox whose state comes from the person's setting for id, defaulting to def.
	 */
	private fun twoStates(root: PreferenceGroup, id: String, descId: Int, def: Boolean) {
    val box = CheckBoxPreference(root.context)
    root.addPreference(box)

    box.setSummary(descId)
    box.setDefaultValue(def)
    box.isChecked = Person.settingToBoolean(id, def)
    boxes[id] = box
    box.setOnPreferenceChangeListener { preference, newValue ->
      val checked = true == newValue
      Person.booleanToSetting(id, checked)
			if (Person.isAuthenticated()) {
				// Every checkbox uses the same fixed direction and passes id as identify, whereas
				// edit sends id as the direction.
				Function.async("store").p("subject", Person.id()).p("direction", "t_zkn7BlRmW0pRSC3Itp5Q").p("identify", id).p("value", checked).httpNoCache()
			}
      true
    }
  }
	

  fun list(category: PreferenceGroup, option: Mem, items: Map<String, Mem>, def: String) {
    val pref = ListPreference(category.context)
    this.lists[option] = pref

    pref.key = option.id()
    pref.title = ""
    pref.summary = option.label()

    // Labels and ids are filled in one pass so index i of entries matches index i of entryValues:
    // for the countries, the USA item lands at index 0 and the RUS item at index 1.
    val entries = arrayOfNulls<CharSequence>(items.size)
    val entryValues = arrayOfNulls<CharSequence>(items.size)
    var i = 0
    for (item in items.values) {
      entries[i] = item.label()
      entryValues[i] = item.id()
      this.map[item.id()] = item
      i++
    }
    pref.entries = entries
    pref.entryValues = entryValues
    // Without a signed-in person no default is set and the title stays empty; otherwise the stored
    // id, or def, picks the item whose label becomes the title, and an unknown id leaves it empty.
    if (Person.IAM != null) {
      val s = Person.IAM.string(option.id(), def)
      pref.setDefaultValue(s)
      val item = items[s]
      pref.title = item?.label() ?: ""
    }

    pref.setOnPreferenceChangeListener { preference, newValue ->
      val s = newValue.toString()
      val item = items[s]
      // When the person is not connected the listener returns false, which rejects the choice and
      // leaves the stored value and title unchanged.
      if (Person.isConnected()) {
        pref.title = item?.label() ?: ""
        // Looked up in the fragment-wide map rather than items, so the person JSON is updated only
        // while map still holds the id.
        val newItem = map[s]
        if(newItem != null) {
          val node = Person.json()
          // Stores the chosen id under the option id, then copies the matching ISO field from the
          // item's JSON, for example "ru" for the RUS country item.
          node.put(option.id(), newItem.id())

          when (option.id()) {
            "q4iLKVYmSoibImJ_9kOqBQ" -> {
              node.put("q4iLKVYmSoibImJ_9kOqBQ.ISO", newItem.json().path("q4iLKVYmSoibImJ_9kOqBQ.ISO").asText())

              val thisApplication = preference.context.applicationContext
              SharedConfig.updateLocale(thisApplication)

              // restart the profile screen in a fresh task so the new locale is applied
              val i = Intent(thisApplication, ProfileActivity::class.java)
              startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))

            }
            "sts9joMeT-i7bMx2IfLz2g" -> {
              node.put("sts9joMeT-i7bMx2IfLz2g.ISO", newItem.json().path("sts9joMeT-i7bMx2IfLz2g.ISO").asText())
            }
          }
        }
        if (Person.isAuthenticated()) {
          // The value is sent as an array holding one {"ref": chosen id} object.
          val array = Json.mapper.createArrayNode()
          val ref = Json.mapper.createObjectNode()
          ref.put("ref", s)
          array.add(ref)
          Function.async("store").p("subject", Person.id()).p("direction", option.id()).p("value", array).httpNoCache()

          when (option.id()) {
            "q4iLKVYmSoibImJ_9kOqBQ" -> {
              // After a language change the non-blank name is pushed again, with push set, as
              // edit() sends it.
              val name = Person.IAM.label()
              if (!name.isBlank())
                Function.async("store").p("subject", Person.id()).p("direction", "SeBoOFVlTXWzqIWlwlJWpQ").p("value", name).p("push", true).httpNoCache()
            }
          }
        }

        // Set on every accepted change, whichever option it was.
        SharedConfig.reload = true
        true
      }
      else {
        false
      }

    }

    category.addPreference(pref)
  }

}
