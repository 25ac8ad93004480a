/*
 * Collects the items referenced in two sets of each entry, marks every item with its entry's
 * isBest flag, then shuffles, keeps at most 100 and sorts those by year before the base
 * post-processing. query builds the request node for the "oracle" function with a context
 * parameter.
 */
package obmevio.omega.pages

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.utils.Helpers
import java.util.Collections
import java.util.Comparator
import java.util.Random

class OracleCardsFragment : CardsFragment() {

    override fun info(mem: Mem): String {
        val year = mem.string("TluxwFsoTJ-4qHTm3K2yBA", "")
        val isBest = mem.json().path("isBest").asBoolean(false)
        // Best items get a star after the year text.
        return if (isBest) "$year ★" else year
    }

    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        val node = mem.json()
        // Entries that carry "baseOn" or lack "isBest" add nothing.
        if (node.has("baseOn")){
            return
        }
        if (!node.has("isBest"))
            return
        
        val isBest = node.path("isBest").asBoolean(false)

        var set = node.path("hrMMsqCxT4qJUx4amNjb6g")
        processSet(pool, set, isBest, list)

        set = node.path("M4Vto_MDTFiVy89eDvbIew")
        processSet(pool, set, isBest, list)
    }

    private fun processSet(pool: Map<String, Mem>, set: JsonNode, isBest: Boolean, list: MutableList<Mem>) {
        // Each element's "ref" is looked up in the pool and missing ones are skipped, so an item
        // referenced in both sets or by several entries appears more than once.
        for (ref in set) {
            val mem = pool[ref.path("ref").asText("")]
            if (mem != null) {
                val copy = Mem.copy(mem.json())
                copy.json().put("isBest", isBest)
                list.add(transform(copy))
            }
        }
    }

    override fun postProcessing(pool: Map<String, Mem>, list: MutableList<Mem>): List<Mem> {
        Collections.shuffle(list, Random())
        // subList is a view of list, so sorting it reorders the front of list; with 250 items, a
        // random 100 are kept and the rest are dropped.
        val subList = list.subList(0, Math.min(100, list.size))
        Collections.sort(subList, SORT_BY_YEAR)
        return super.postProcessing(pool, subList)
    }

    companion object {

        /**
         * The first argument is bound to mem2, so the order is newest year first: comparing 2005
         * with 1990 gives -1, putting 2005 ahead.
         */
        internal var SORT_BY_YEAR: Comparator<Mem> = java.util.Comparator { mem2, mem1 ->
            val year1 = Helpers.yearAsInt(mem1)
            val year2 = Helpers.yearAsInt(mem2)
            if (year1 < year2) -1 else if (year1 == year2) 0 else 1
        }

        /**
         * Builds the request node for the "oracle" function, carrying the given context string as
         * "context".
         */
        fun query(context:String): ObjectNode {
            return Function.async("oracle")
                    .p("context", context)
                    .json()
        }


    }
}
