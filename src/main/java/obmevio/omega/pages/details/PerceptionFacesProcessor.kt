/*
 * Routes each JSON node into the fragment's contacts data and returns null. Nodes with "p" go into
 * the pool by id, a node with one fixed id sorts the list, and nodes with "fa" are appended when
 * the pool entry they name has a label or visual.
 */
package obmevio.omega.pages.details

import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.utils.WeakRef

internal class PerceptionFacesProcessor(private val ref: WeakRef<DetailsFragment>) : Processor<JsonNode, Void?> {

  override fun process(node: JsonNode): Void? {
    val fragment = ref.get()
    if (fragment != null) {
      val mem = Mem.json(node)
      if (node.has("p")) {
        fragment.contacts.pool[mem.id()] = mem
      } else if ("VU60gBKwSPWa14xQXZM96A" == mem.id()) {
        fragment.contacts.list.let { list ->
          if (list.size > 1) {
            // Sort key is the smallest of ti, s and r, each 0 when absent, largest first; values
            // 5, 3 and 9 give key 3.
            list.sortByDescending { Math.min(it.path("ti").asLong(0), Math.min(it.path("s").asLong(0), it.path("r").asLong(0))) }
          }
        }
      } else if (node.has("fa")) {
        // A node whose fa id is not pooled yet is dropped, so pool entries must arrive before the
        // nodes that name them.
        fragment.contacts.pool[node.path("fa").asText("")]?.let { face ->
          if (face.haveLabel() || face.haveVisual()) {
            fragment.contacts.list.add(node)
          }
        }
      }
    }

    return null
  }
}
