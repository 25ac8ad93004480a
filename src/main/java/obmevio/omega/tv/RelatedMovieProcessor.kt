/*
 * Handles a stream of JSON nodes to build related-movie results. Nodes carrying "p" are stored in
 * the shared pool by id. The node with the fixed excluded id is skipped. A node with "isBest" has
 * two of its id sets expanded through the fragment's processSet into a shuffled sample, which is
 * appended to results. The fragment is held weakly, so nothing is appended once it is collected,
 * and process always returns null.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.utils.WeakRef
import java.util.ArrayList
import java.util.HashMap

internal class RelatedMovieProcessor(
    private val pool: HashMap<String, Mem>,
    private val ref: WeakRef<VideoItemDetailsFragment>,
    private val results: ArrayList<Mem>
) :
    Processor<JsonNode, Any?> {
    override fun process(node: JsonNode): Any? {
        val mem = Mem.json(node)
        if (node.has("p")) {
            pool[mem.id()] = mem
        }
        // For the excluded id, the weak reference is read but nothing is done with it.
        if ("VU60gBKwSPWa14xQXZM96A" == mem.id()) {
            ref.get()
        } else if (node.has("isBest")) {
            ref.get()
                ?.also { detailsFragment ->
                val isBest = node.path("isBest").asBoolean(false)
                val sublist = ArrayList<Mem>()
                detailsFragment
                    .processSet(
                        pool, 
                        node.path("hrMMsqCxT4qJUx4amNjb6g"),
                        isBest, sublist
                    )
                detailsFragment
                    .processSet(
                        pool, 
                        node.path("M4Vto_MDTFiVy89eDvbIew"),
                        isBest, sublist
                    )
                // Shuffling before the cut gives a random sample: with 7 candidates, isBest keeps
                // 5 of them, otherwise min(10, 7) keeps all 7.
                sublist.shuffle()
                val size = minOf(
                    if (isBest) 5 else 10, sublist.size
                )
                results
                    .addAll(
                        sublist.subList(0, size)
                    )
            }
        }
        return null
    }
}
