/*
 * Builds Android TV recommendation notifications for devices below API 26. onHandleIntent checks
 * the recommendations preference, which defaults to on, and cancels all notifications when it is
 * off. Otherwise processOld calls request, which streams tracker records through processItem into
 * an ordered map and hands at most 50 entries to its callback once the marker record arrives.
 * processItem keeps an item only when its ob id matches a pooled record that carried a p field,
 * and it adds a reason label and a timestamp to that entry. Each entry becomes a
 * ContentRecommendation notification with a Glide-loaded card image and an intent that opens
 * VideoDetailsActivity.
 */
package obmevio.omega.tv

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateUtils
import android.util.Log

import androidx.preference.PreferenceManager
import androidx.recommendation.app.ContentRecommendation

import com.bumptech.glide.Glide
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap

import obmevio.omega.Application
import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.utils.Helpers

class UpdateRecommendationsService : IntentService("RecommendationsService") {
    /**
     * Looked up in onCreate; onHandleIntent relies on it being set there.
     */
    private var mNotificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        if (mNotificationManager == null)  {
            mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val recommendationsEnabled = sharedPreferences.getBoolean(
            getString(R.string.pref_key_recommendations), true
        )
        if (!recommendationsEnabled) {
            Log.d(TvUtils.TAG, "Recommendations disabled")
            mNotificationManager?.cancelAll()
            return
        }
        // On API 26 and later this service posts nothing.
        if (Build.VERSION.SDK_INT < 26) {
            processOld()
        }
    }

    private fun processOld() {
        val res = resources
        val cardWidth = res.getDimensionPixelSize(R.dimen.card_width)
        val cardHeight = res.getDimensionPixelSize(R.dimen.card_height)
        // A single builder is reused for every movie; each pass sets the id tag, title, text,
        // intent and image again before building.
        val builder = ContentRecommendation.Builder()
            .setBadgeIcon(R.drawable.ic_notification)
        request("VhYWi9DeSfqrequVD0PmIQ") { list ->
            for (movie in list) {
                // The hash of the item id serves both as the notification id, so a repeated item
                // replaces its earlier notification, and as the NotificationId extra.
                val id = movie.id().hashCode()
                builder
                    .setIdTag("Movie_" + movie.id())
                    .setTitle(movie.label())
                    .setText(getString(R.string.release))
                    .setContentIntentData(1, buildIntent(movie, id), 0, null)

                try {
                    // get() blocks until Glide has decoded the bitmap at card size; a failed load
                    // throws and skips only this movie's notification.
                    val bitmap = Glide.with(application).asBitmap()
                        .load(movie.visual())
                        .submit(cardWidth, cardHeight)
                        .get()
                    builder.setContentImage(bitmap)
                    val notification = builder.build().getNotificationObject(applicationContext)
                    mNotificationManager?.notify(id, notification)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun buildIntent(video: Mem, notificationId: Int): Intent {
        val intent = Intent(this, VideoDetailsActivity::class.java)
        intent.putExtra("Item", video.toJson())
        intent.putExtra("NotificationId", notificationId)
        // Using the item id as the action makes intents for different items unequal under
        // Intent.filterEquals, so PendingIntents built from them stay distinct.
        intent.action = video.id()
        return intent
    }


    companion object {

        /**
         * Caps how many entries request passes to its callback.
         */
        private const val MAX_RECOMMENDATIONS = 50

        /**
         * Adds a tracker record to list only when it has both ob and ti, its ob id is not already
         * a key in list, and pool holds a record with that id; in every other case it returns
         * without changing list.
         */
        fun processItem(pool: Map<String, Mem>, data: JsonNode, list: LinkedHashMap<String, Mem>) {
            if (!data.has("ob") || !data.has("ti")) {
                return
            }
            data.path("ob").asText(null)?.let { id ->
                if (list.containsKey(id)) {
                    return
                }
                val pooled = pool[id]
                val entrance = if (pooled != null) {
                    var entry = Mem.copy(pooled.json())
                    var json = entry.json()

                    val entRating = CardPresenter.ratingFull(entry)

                    // When de names a pooled record, that record's label leads the reason label.
                    var who = pool[data.path("de").asText("")]

                    val millis = data.path("ti").asLong(0)
                    val entDate = if (millis > 0) dateToString(millis) else ""

                    // The label is the who label and the rating on the first line and the date on
                    // the second; a zero or missing ti leaves the date line empty.
                    json.put("reason_label",
                        if (who != null) { "${who.label()} $entRating\n$entDate" }
                        else { "$entRating\n$entDate" }
                    )
                    json.put("timestamp", millis)

                    json = entry.json()
                    if (json.has("aRCfIBjVTvGU8MqqKbSshw")) { // go deep
                        // When the entry wraps a nested object, that nested object becomes the
                        // stored entry, so the reason label, the timestamp and the listed fields
                        // are first copied down into it.
                        val nested = json.get("aRCfIBjVTvGU8MqqKbSshw") as ObjectNode
                        if (json.has("J_idf4PaR7WBF8v-z2zaxA")) {
                            nested.put("J_idf4PaR7WBF8v-z2zaxA", json.get("J_idf4PaR7WBF8v-z2zaxA"))
                        }
                        nested.put("timestamp", json.path("timestamp").asLong())
                        nested.put("reason_label", json.path("reason_label").asText())
                        // If a season is found in the outer label, it is stored and also put,
                        // trimmed and followed by a space, in front of the nested value under that
                        // key.
                        Helpers.seasonNumber(Mem(json).label())?.apply {
                            nested.put("seasonNumber", this)
                            val title = "${this.trim()} " + nested.path("SeBoOFVlTXWzqIWlwlJWpQ").asText()
                            nested.put("SeBoOFVlTXWzqIWlwlJWpQ", title)
                        }
                        nested.put("arg_info_right_bottom", json.path("arg_info_right_bottom").asText())
                        entry = Mem(nested)
                    }
                    entry
                } else {
                    return
                }
                // Stored under the final entry's id; for a nested entry this is the nested
                // record's id, not the ob value checked above.
                list[entrance.id()] = entrance
            }
        }

        /**
         * Formats ts as a date and leaves out the year when it falls in the current year, so a
         * timestamp from this year shows only day and month.
         */
        private fun dateToString(ts: Long): String {
            val date = Helpers.calendar()
            date.timeInMillis = ts
            val year = Helpers.calendar().get(Calendar.YEAR)
            val ending =
                if ((date.get(Calendar.YEAR) == year)) { DateUtils.FORMAT_NO_YEAR }
                else { 0 }
            return DateUtils.formatDateTime(Application.that(), ts, DateUtils.FORMAT_SHOW_DATE or ending)
        }

        fun request(where: String, onResult: (List<Mem>) -> Unit) {
            // deep pools records that carry p for later lookup, and list keeps accepted entries in
            // arrival order.
            val deep = HashMap<String, Mem>(100)
            val list = LinkedHashMap<String, Mem>(50)
            Function.async("tracker")
                .p("limit", 100)
                .p("where", where)
                .p("details", *Mem.details())
                .httpNoCache(
                    list,
                    Processor { data ->
                        Log.d(TvUtils.TAG, "data: $data")
                        // Records are handled one at a time, so a pooled record must arrive before
                        // any tracker record that refers to it.
                        if (data != null && data.isObject) {
                            val mem = Mem.json(data)
                            if (data.has("p")) {
                                deep[mem.id()] = mem
                            }
                            // The marker id ends the batch and the first accepted entries go to
                            // onResult, up to 50: 73 entries yield 50, and 12 yield 12.
                            if ("VU60gBKwSPWa14xQXZM96A" == mem.id()) {
                                val subList = ArrayList<Mem>(MAX_RECOMMENDATIONS)
                                subList.addAll(list.values)
                                val first = subList.subList(0, subList.size.coerceAtMost(MAX_RECOMMENDATIONS))
                                onResult(first)
                            } else {
                                processItem(deep, data, list)
                            }
                        }
                    },
                    Consumer {},
                    Consumer {}
                )
        }
    }
}
