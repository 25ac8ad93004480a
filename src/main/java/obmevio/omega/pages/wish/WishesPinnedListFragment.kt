/*
 * Card list of pinned items from a list_stream query. processItem keeps only items flagged
 * "isItem" and drops repeated ids. postProcessing moves flagged or starred items ahead of the
 * rest, on the first batch only. info shows the time since the item's timestamp plus a mark. reset
 * clears the seen ids and the first-batch flag together, so a reload reorders its first batch
 * again.
 */
package obmevio.omega.pages.wish

import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.Json
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Helpers

open class WishesPinnedListFragment: CardsFragment() {

    companion object {

        const val TAG = "WishesPinnedList"

        /**
         * The classes become the type filter and four fixed values form the second filter; at most
         * 1000 items are requested, in descending order.
         */
        fun query(vararg classes: String): ObjectNode {
            val node = Json.objectNode()
            val typeFilter = node.putArray("6ZihyIJQQ02C_lbKklrVSw")
            for (s in classes) {
                typeFilter.add(s)
            }
            node.putArray("hd1OgVEIT4mm4H-8dbx_mw").add("nGyFh_IiQlqEGHtm_Z-88Q")
                .add("fWXaAzeYSUKsO1BAy9Vzlg").add("YG2-M-QURmeybNoqjq0PBw")
                .add("hHb2SovsQdWSRyJ6MD23Dw")
            return Function.async("list_stream")
                .p("subject", "qn8dWc4oTHSeIvTUzjweIg")
                .p("direction", Person.id())
                .p("filterBy", node)
                .p("limit", 1000)
                .p("descending", true)
                .json()
        }
    }

    /**
     * Ids already added, across all batches.
     */
    private val check = HashSet<String>()
    private var firstBatch = true

    override fun reset() {
        check.clear()
        firstBatch = true
        super.reset()
    }

    override fun info(mem: Mem): String {

        val loved = mem.json().path("hHb2SovsQdWSRyJ6MD23Dw").asBoolean(false)

        // The flag wins over perception; only one perception value gets a star, and the others get
        // no mark.
        val mark = if (loved) "\n⊛" else {
            when(mem.perception()) {
                "nGyFh_IiQlqEGHtm_Z-88Q" -> "\n★"
                "fWXaAzeYSUKsO1BAy9Vzlg" -> ""
                "YG2-M-QURmeybNoqjq0PBw" -> ""
                else -> ""
            }
        }
        val timestamp = mem.asLong("timestamp")
        return Helpers.fromNow(context, timestamp) + mark
    }

    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        if (mem.json().path("isItem").asBoolean(false)) {
            if (check.add(mem.id())) {
                list.add(transform(mem))
            }
        }
    }

    override fun postProcessing(pool: Map<String, Mem>, list: MutableList<Mem>): List<Mem> {
        // Only the first batch is reordered; later batches keep their received order.
        val ordered = if (firstBatch) {
            firstBatch = false
            val firstL = ArrayList<Mem>()
            val otherL = ArrayList<Mem>()
            for (mem in list) {
                if (mem.isFirst()) {
                    firstL.add(mem)
                } else {
                    otherL.add(mem)
                }
            }
            // Stable partition: for example, [a, B, c, D] with B and D first becomes [B, D, a, c].
            firstL.addAll(otherL)
            firstL
        } else list
        return super.postProcessing(pool, ordered)
    }

    /**
     * Matches info: an item counts as first exactly when info gives it a mark.
     */
    private fun Mem.isFirst(): Boolean {
        if (json().path("hHb2SovsQdWSRyJ6MD23Dw").asBoolean(false)) {
            return true
        }
        return when(perception()) {
            "nGyFh_IiQlqEGHtm_Z-88Q" -> true
            "fWXaAzeYSUKsO1BAy9Vzlg" -> false
            "YG2-M-QURmeybNoqjq0PBw" -> false
            else -> false
        }
    }
}
