/*
 * Sorts video JSON nodes into named groups in the shared map. Pool nodes, the fixed excluded id
 * and non-item nodes are skipped with Unit. An item's group is its explicit group field if
 * present, otherwise a date label taken from its timestamp. The label is relative to now when
 * fromDate equals the fixed string, and otherwise the full month name with a four-digit year. The
 * returned value is the result of add for grouped items and Unit for every skipped node.
 */
package obmevio.omega.tv

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.WeakRef
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

internal class VideoNodeProcessor(
    private val pool: HashMap<String, Mem>,
    private val fromDate: String,
    private val ref: WeakRef<VideoItemDetailsFragment>,
    private val map: MutableMap<String, MutableList<Mem>>
) : Processor<JsonNode, Any> {
    override fun process(node: JsonNode): Any {
        if (node.has("p")) {
            Mem(node).also { pool[it.id()] = it }
            return Unit
        }
        if ("VU60gBKwSPWa14xQXZM96A" == node.path("ID").asText(null)) {
            return Unit
        }
        if (!node.path("isItem").asBoolean(false)) {
            return Unit // to be precise, we are interested only in items
        }
        val mem = Mem(node)
        val timestamp = mem.asLong("timestamp")
        // A timestamp of zero or less, including an absent one, yields the empty key, so all such
        // items share a single group.
        val whenTs = if (timestamp > 0) {
            if (fromDate == "YysgDNgZS36md-LaMcW6Qg") {
                Helpers.fromNow(ref.get()?.context, timestamp)
            } else {
                // split by month
                SimpleDateFormat(
                    "LLLL yyyy", Helpers.locale()
                ).format(Date(timestamp))
            }
        } else {
            ""
        }
        val group = node.path("RjutpCrFSYaYnPXBr-8afg")
        // A missing group field makes asText return the date label, so an explicit group always
        // overrides the date.
        val key = group.asText(whenTs)
        // Gets the list for this key or creates and stores a new one, so the first item with a key
        // opens its group.
        return if (map.containsKey(key)) {
            map[key]!!
        } else {
            ArrayList<Mem>().also {
                map[key] = it
            }
        }.add(mem)
    }
}
