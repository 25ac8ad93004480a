/*
 * Fills the fragment's crafts data from JSON nodes and returns null. Nodes with "p" are pooled by
 * id; other nodes, except one fixed id or those with "works", become a list in the crafts map
 * under their "what" text.
 */
package obmevio.omega.pages.details

import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.utils.WeakRef

internal class RelationsProcessor(private val ref: WeakRef<DetailsFragment>) : Processor<JsonNode, Void?> {

  override fun process(node: JsonNode): Void? {
    val fragment = ref.get()
    if (fragment != null) {
      val mem = Mem.json(node)
      if (node.has("p")) {
        fragment.crafts.pool[mem.id()] = mem
      } else if ("VU60gBKwSPWa14xQXZM96A" != mem.id() && !node.has("works")) {
        val name = node.path("what").asText()
        // A LinkedHashSet keeps resolution order and drops a Mem resolved from both fields.
        val list = LinkedHashSet<Mem>(20)
        DetailsFragment.resolve(fragment.crafts.pool, node.path("hrMMsqCxT4qJUx4amNjb6g"), list)
        if ("poSMIZNsTVyhHweKgQ02IQ" != name) {
          DetailsFragment.resolve(fragment.crafts.pool, node.path("M4Vto_MDTFiVy89eDvbIew"), list)
        }
        // A later node with the same "what" text replaces the earlier list.
        fragment.crafts.map[name] = ArrayList<Mem>(list)
      }
    }

    return null
  }
}
