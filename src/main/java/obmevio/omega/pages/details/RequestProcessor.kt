/*
 * Builds the fragment's Mem from a detail response, joining it into an existing Mem or creating
 * one. When the Mem has one fixed class and a nested object under a fixed key, it switches to that
 * object, prefixes its name with the season number and requests it. The result is stored on the
 * fragment, and on a DetailsActivity host, before relations and faces load for the original id.
 * Returns null if the fragment is gone.
 */
package obmevio.omega.pages.details

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.WeakRef

internal class RequestProcessor(private val ref: WeakRef<DetailsFragment>, private val season: String?, private val id: String) : Processor<JsonNode, Mem> {

  override fun process(node: JsonNode): Mem? {
    ref.get()?.let { fragment ->
      var mem = fragment.mMem
      // The first response creates the Mem; later ones are joined into it, which needs the node to
      // be an ObjectNode.
      if (mem == null) {
        mem = Mem.of(node)
      } else {
        mem.join(node as ObjectNode)
      }

      if (mem!!.isClass("RjutpCrFSYaYnPXBr-8afg") && mem!!.json().has("aRCfIBjVTvGU8MqqKbSshw")) {
        val label = Mem(node).label()
        val seasonNumber = Helpers.seasonNumber(label)
        val obj = node["aRCfIBjVTvGU8MqqKbSshw"] as ObjectNode
        if (node.has("J_idf4PaR7WBF8v-z2zaxA")) {
          // Copies this field from the outer node so the nested Mem keeps it.
          obj.put("J_idf4PaR7WBF8v-z2zaxA", node["J_idf4PaR7WBF8v-z2zaxA"])
        }
        val name = obj["SeBoOFVlTXWzqIWlwlJWpQ"]
        if (name.isTextual) {
          // A season number " 2 " and name "Pilot" give "2 Pilot"; a blank season number leaves
          // the name as it is.
          if (!seasonNumber.isBlank()) {
            obj.put("SeBoOFVlTXWzqIWlwlJWpQ", seasonNumber.trim() + " " + name.asText())
          }
        }
        mem = Mem.of(obj)
        // Issues a further request for the nested object's id, passing the season number along.
        fragment.request(mem!!.id(), null, seasonNumber)
      }

      // The season given at construction is prefixed to the name the same way.
      if (season != null) {
        val name = mem!!.json()["SeBoOFVlTXWzqIWlwlJWpQ"]
        if (name.isTextual && !season.isBlank()) {
          mem!!.json().put("SeBoOFVlTXWzqIWlwlJWpQ", season.trim() + " " + name.asText())
        }
      }

      fragment.mMem = mem
      val activity = fragment.activity
      if (activity is DetailsActivity) {
        activity.mMem = fragment.mMem
      }

      // Relations and faces load with the constructor id, not the id of a swapped nested Mem.
      fragment.loadRelations(id)
      fragment.loadPerceptionFaces(id)

      return fragment.mMem
    }

    return null
  }
}
