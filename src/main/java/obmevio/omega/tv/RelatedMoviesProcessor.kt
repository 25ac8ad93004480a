/*
 * Handles each JSON node of a related-movies response. Nodes with a "p" field are stored in the
 * shared pool by id, and nodes with "isBest" are expanded through the fragment's processSet into a
 * shuffled sample that is appended to results. The fragment is held weakly, so sampling is skipped
 * once it is gone, and pool and results are mutated in place for the caller.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode
import java.util.Collections
import kotlin.math.min
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.utils.WeakRef

class RelatedMoviesProcessor(
    private val pool: HashMap<String, Mem>,
    private val ref: WeakRef<VideoDetailsFragment>,
    private val results: ArrayList<Mem>
) : Processor<JsonNode, Void?> {
    override fun process(node: JsonNode): Void? {
        val mem = Mem.json(node)
        // The same pool is passed to processSet, so entries stored by earlier nodes are visible to
        // later ones.
        if (node.has("p")) {
            pool[mem.id()] = mem
        }
        when {
            "VU60gBKwSPWa14xQXZM96A" == mem.id() -> {
                val ref = ref.get()
            }
            node.has("isBest") -> {
                val fragment = ref.get()
                if (fragment != null) {
                    val isBest: Boolean = node.path("isBest").asBoolean(false)
                    val list = ArrayList<Mem>()
                    fragment.processSet(pool, node.path("hrMMsqCxT4qJUx4amNjb6g"), isBest, list)
                    fragment.processSet(pool, node.path("M4Vto_MDTFiVy89eDvbIew"), isBest, list)
                    Collections.shuffle(list)
                    // Takes 5 for best sets and 10 otherwise, or fewer if the list is shorter,
                    // e.g. 7 candidates with isBest false yields all 7 in random order.
                    results.addAll(list.subList(0, min(if (isBest) 5 else 10, list.size)))
                }
            }
            else -> {
            }
        }
        return null
    }
}
