/*
 * Builds a chronicle of library items, newest release first. Each item passes through processItem,
 * which only collects it into the library map. postProcessing then sorts the collected values and
 * hands them on, and reset empties the map between loads.
 */
package obmevio.omega.pages.library

import android.util.Log

import com.fasterxml.jackson.databind.node.ObjectNode

import java.util.Collections
import java.util.Comparator
import java.util.HashMap

import obmevio.omega.model.Mem
import obmevio.omega.pages.fn.FnCardsFragment
import obmevio.omega.utils.Helpers

class LibraryChronicleFragment : FnCardsFragment() {
    /**
     * Keyed by id, so a repeated id keeps only the last item seen.
     */
    internal val library : MutableMap<String, Mem> = HashMap(1000)

    override fun info(mem: Mem): String {
        // Adds a star after the year for one specific perception value.
        val mark = if ("ZsHel_uxQJif4-kYZSOPtg" == mem.perception()) " ★" else ""
        return Helpers.year(mem) + mark
    }

    override fun reset() {
        // Cleared before the parent reset so items from a previous load do not reach the next
        // list.
        library.clear()
        super.reset()
    }

    /**
     * The incoming list is ignored here, because results are gathered in library instead.
     */
    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        val json = mem.json()
        if (!json.path("isItem").asBoolean(false)) {
            return
        }

        var m = mem

        // replace item with related one
        if (json.has("aRCfIBjVTvGU8MqqKbSshw")) {
            val related = json.get("aRCfIBjVTvGU8MqqKbSshw") as ObjectNode

            // This field is copied onto the related node itself, so the stored item keeps it after
            // the swap.
            if (json.has("J_idf4PaR7WBF8v-z2zaxA")) {
                related.put("J_idf4PaR7WBF8v-z2zaxA", json.get("J_idf4PaR7WBF8v-z2zaxA"))
            }

            m = Mem.of(related)
        }

        library.put(m.id(), m)
    }

    override fun postProcessing(pool: Map<String, Mem>, list: MutableList<Mem>): List<Mem> {
        // collected items, newest release first
        val out = ArrayList<Mem>(library.size)
        out.addAll(library.values)

        try {
            // If the comparator breaks the sort contract, the exception is logged and the list
            // goes on in whatever order it has reached.
            Collections.sort(out, SORT_BY_RELEASE)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "List size = " + library.size, e)
        }

        return super.postProcessing(pool, out)
    }

    companion object {
        val TAG = "LibraryChronicle"

        /**
         * Newer year first, and equal years compare as equal.
         */
        internal var SORT_BY_YEAR: Comparator<Mem> = Comparator { mem1, mem2 ->
            val year2 = Helpers.yearAsInt(mem2)
            val year1 = Helpers.yearAsInt(mem1)
            if (year2 < year1) -1 else if (year2 == year1) 0 else 1
        }

        internal var SORT_BY_RELEASE: Comparator<Mem> = Comparator { mem1, mem2 ->
            val premiere2 = Helpers.premiere(mem2)
            val premiere1 = Helpers.premiere(mem1)
            // A missing premiere counts as Long.MIN_VALUE, so undated items sort last: times 200,
            // null and 100 come out as 200, 100, null.
            val time2 = premiere2?.timeInMillis ?: Long.MIN_VALUE
            val time1 = premiere1?.timeInMillis ?: Long.MIN_VALUE
            if (time2 < time1) -1 else if (time2 == time1) 0 else 1
        }
    }
}
