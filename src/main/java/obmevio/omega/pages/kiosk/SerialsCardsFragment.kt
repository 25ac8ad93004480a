/*
 * A card page for serials. When an item holds a nested object under one key, that object is shown
 * instead, carrying copies of one detail field, the timestamp and a season number from the outer
 * item. transform then writes the info text into "arg_info_left_top" unless it is blank.
 */
package obmevio.omega.pages.kiosk

import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers

class SerialsCardsFragment : CardsFragment() {

    /**
     * Relative time of the timestamp, a newline, then the season number, or an empty string when
     * there is none.
     */
    override fun info(mem: Mem) = "${ Helpers.fromNow(context, mem.asLong("timestamp")) }\n${ mem.string("seasonNumber", "") }"

    override fun transform(mem: Mem): Mem {
        val json = mem.json()
        return json.let {
            // The nested value must be an object node, or this cast throws.
            if (it.has("aRCfIBjVTvGU8MqqKbSshw")) it.get("aRCfIBjVTvGU8MqqKbSshw") as ObjectNode else null
        }.let {
            if (it != null) {
                if (json.has("J_idf4PaR7WBF8v-z2zaxA")) {
                    it.put("J_idf4PaR7WBF8v-z2zaxA", json.get("J_idf4PaR7WBF8v-z2zaxA"))
                }
                // A missing timestamp is stored as 0, because asLong on a missing node returns 0.
                it.put("timestamp", json.path("timestamp").asLong())
                // The season number comes from the outer item's label, not from the nested object.
                it.put("seasonNumber", Helpers.seasonNumber(Mem(json).label()))
                Mem(it)
            } else {
                // Items without the nested object are shown unchanged.
                mem
            }
        }.also {
            val info = info(it)
            // Blank info is not written, so such cards get no info key.
            if (info.isNotBlank()) {
                it.json().put("arg_info_left_top", info)
            }
        }
    }

}
