/*
 * Stores lists of Mem items in one private SharedPreferences file, either under a single
 * subscriptions key or under a per-channel key built from a prefix and the channel id. Every save
 * writes a JSON array string built from each item's json(). A read first tries that form and then
 * falls back to a string-set form, where each entry is one item's JSON. Each public method opens
 * the preferences itself, so no call order is needed.
 */
package obmevio.omega.tv.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.Collections
import obmevio.omega.Json
import obmevio.omega.model.Mem

class SharedPreferencesHelper {
    companion object {
        private const val TAG = "SharedPreferencesHelper"
        private const val PREFS_NAME = "obmevio.omega.tv.recommendations"

        /**
         * For channel 42 the key becomes obmevio.omega.tv.recommendations.prefs.SUBSCRIBED_42.
         */
        private const val PREFS_SUBSCRIBED_PREFIX = "$PREFS_NAME.prefs.SUBSCRIBED_"
        private const val PREFS_SUBSCRIPTIONS_KEY = "$PREFS_NAME.prefs.SUBSCRIPTIONS"

        /**
         * Returns the stored items for key, or an empty list when nothing is stored or the set
         * form fails to parse.
         */
        private fun read(context: Context, key: String): MutableList<Mem> {
            val settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Any exception in the JSON string path is swallowed, including the ClassCastException
            // getString throws for a key stored as a string set, so control falls through to the
            // string-set reader.
            try {
                val json = settings.getString(key, null)
                if (json != null) {
                    val items = Json.unserialize(json)
                    // A null result from unserialize also falls through to the string-set path.
                    if (items != null) {
                        val data = ArrayList<Mem>(items.size())
                        for (item in items) {
                            data.add(Mem.of(item))
                        }
                        Log.d(TAG, "Load ${data.size} items")
                        return data
                    }
                }
            } catch (e: Exception) {
                // legacy
            }
            val set = try { settings.getStringSet(key, HashSet()) } catch (e: ClassCastException) { null }
            // A missing or empty key, or one holding a string, yields a new mutable empty list.
            if (set == null || set.isEmpty()) {
                return ArrayList()
            }
            val data = ArrayList<Mem>(set.size)
            // One entry that fails to parse discards the whole set: both catch blocks log it and
            // return an empty list rather than a partial one.
            try {
                set.forEach { string ->
                    data.add(Mem.json(string))
                }
                Log.d(TAG, "Load ${data.size} items")
            } catch (ex: IllegalArgumentException) {
                Log.e(TAG, "Could not parse json", ex)
                return Collections.emptyList()
            } catch (e: Exception) {
                Log.e(TAG, "Could not parse json", e)
                return Collections.emptyList()
            }
            return data
        }

        private fun save(context: Context, data: List<Mem>, key: String) {
            // The old value under the key is replaced whole. apply() updates memory at once and
            // writes to disk in the background.
            val editor: SharedPreferences.Editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            val array = Json.arrayNode()
            data.forEach { mem ->
                array.add(mem.json())
            }
            // Always stored as one JSON string, so after a save the key is read through the first
            // branch of read.
            editor.putString(key, Json.serialize(array))
            editor.apply()
            Log.d(TAG, "Save ${data.size} items")
        }

        fun readMovies(context: Context, channelId: Long): MutableList<Mem> {
            return read(context, "$PREFS_SUBSCRIBED_PREFIX$channelId")
        }

        fun saveMovies(context: Context, channelId: Long, movies: List<Mem>) {
            save(context, movies, "$PREFS_SUBSCRIBED_PREFIX$channelId")
        }

        fun readSubscriptions(context: Context): MutableList<Mem> {
            return read(context, PREFS_SUBSCRIPTIONS_KEY)
        }

        fun saveSubscriptions(context: Context, subscriptions: List<Mem>) {
            save(context, subscriptions, PREFS_SUBSCRIPTIONS_KEY)
        }

    }
}
