/*
 * Sorts each streamed node. Nodes with a p field become Mem entries in the shared pool keyed by
 * id, and one fixed ID is skipped. Nodes flagged isItem are appended to the monthsGroup list for
 * their label, and all others are ignored.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode

import java.text.SimpleDateFormat
import java.util.Date

import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.WeakRef

internal class ProcessVideosProcessor(
    private val pool: HashMap<String, Mem>,
    private val fromDate: String,
    private val fragment: WeakRef<VideoDetailsFragment>,
    private val monthsGroup: MutableMap<String, MutableList<Mem>>
) : Processor<JsonNode, Any> {

    @Throws(Exception::class)
    override fun process(node: JsonNode): Any =
        if (node.has("p")) {
            val mem = Mem(node)
            pool[mem.id()] = mem
        } else if ("VU60gBKwSPWa14xQXZM96A" == node.path("ID").asText(null)) {
        }
        else if (node.path("isItem").asBoolean(false)) {
            val video = Mem(node)
            val timestamp = video.asLong("timestamp")
            val date: String
            // Non-positive timestamps give no date text. The fixed fromDate value gives relative
            // text, and any other value gives the month name and year.
            date = if (timestamp <= 0) ""
            else if ("YysgDNgZS36md-LaMcW6Qg" == fromDate) {
                Helpers.fromNow(fragment.get()?.context, timestamp)
            } else {
                SimpleDateFormat("LLLL yyyy", Helpers.locale()).format(Date(timestamp))
            }
            // A label field on the node overrides the computed date.
            val label = node.path("RjutpCrFSYaYnPXBr-8afg")
                .asText(date)

            val movies: MutableList<Mem>
            // The first item with a label creates and registers its list; later ones append in
            // arrival order.
            if (monthsGroup.containsKey(label)) {
                movies = monthsGroup[label]!!
            } else {
                movies = ArrayList()
                monthsGroup[label] = movies
            }
            movies.add(video)
        } else {
        }

}
