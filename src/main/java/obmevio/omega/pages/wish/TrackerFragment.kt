/*
 * Card list of tracked items. processItem turns each event node that has "ob" and "ti" into a copy
 * of the referenced pooled Mem, stamped with the event time and a right-bottom label. It skips
 * object ids already in ids. transform can replace a card with its nested object, and info builds
 * the top-left text from the time and the season label. reset clears ids before the base reset.
 */
package obmevio.omega.pages.wish

import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers

class TrackerFragment: CardsFragment() {
    /**
     * Object ids already added; reset clears them so a reload can add them again.
     */
    val ids = HashSet<String>()

    override fun reset() {
        ids.clear()
        super.reset()
    }

    override fun info(mem: Mem): String {
        val timestamp = mem.asLong("timestamp")
        val label = mem.string("seasonNumber")?.let { it.trim() + " " } ?: ""
        // A timestamp of 0 counts as none, so only the newline and the season label remain.
        return if (timestamp != 0L) {
            Helpers.fromNow(context, timestamp) + "\n" + label
        } else "\n" + label
    }

    override fun transform(mem: Mem): Mem {
        var mem = mem
        val node = mem.json()
        // When the card wraps a nested object, that object becomes the card and takes the outer
        // ID, time and labels, plus a season number parsed from the outer label.
        if (node.has("aRCfIBjVTvGU8MqqKbSshw")) {
            val inner = node["aRCfIBjVTvGU8MqqKbSshw"] as ObjectNode

            inner.put("ID", node["ID"])
            if (node.has("J_idf4PaR7WBF8v-z2zaxA")) {
                inner.put("J_idf4PaR7WBF8v-z2zaxA", node["J_idf4PaR7WBF8v-z2zaxA"])
            }
            inner.put("timestamp", node.path("timestamp").asLong())
            inner.put("reason_label", node.path("reason_label").asText())
            inner.put("seasonNumber", Helpers.seasonNumber(Mem(node).label()))
            inner.put("arg_info_right_bottom", node.path("arg_info_right_bottom").asText())
            mem = Mem(inner)
        }
        val info = info(mem)
        if (!info.isBlank()) {
            mem.json().put("arg_info_left_top", info)
        }
        return mem
    }

    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        val node = mem.json()
        if (node.has("ob") && node.has("ti")) {
            val obTitleId = node.path("ob").asText(null) ?: return
            if (ids.add(obTitleId)) {
                pool[obTitleId]?.let { m ->
                    val copy = Mem.copy(m.json())
                    val json = copy.json()
                    // The right-bottom label is set only when "re" resolves in pool; it prefers
                    // the label of the "de" Mem and falls back to re's label.
                    pool[node.path("re").asText("")]?.let { re ->
                        json.put("arg_info_right_bottom", pool[node.path("de").asText("")]?.label() ?: re.label())
                    }
                    json.put("timestamp", node.path("ti").asLong(0))
                    list.add(transform(copy))
                }
            }
        }
    }
}
