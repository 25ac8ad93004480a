/*
 * Resolves each entry's object from the pool and copies it, attaching the subject and perception
 * nodes when they resolve, plus the entry time. No transform is applied to the copy, and
 * subclasses only supply a description.
 */
package obmevio.omega.pages

import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem

open class RecommendationCardsFragment : CardsFragment() {

    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        val node = mem.json()
        // Unlike the news feed, "pe" is optional here.
        if (!node.has("ob") || !node.has("su")) {
            return
        }
        val obj = node.path("ob").asText(null) ?: return
        val item = pool[obj] ?: return
        val copy = Mem.copy(item.json())
        val c = copy.json()
        val person = pool[node.path("su").asText("")]
        person?.let { c.put("person", it.json()) }
        val perception = pool[node.path("pe").asText("")]
        perception?.let { c.put("perception", it.json()) }
        // 0 when the entry has no "ti".
        c.put("timestamp", node.path("ti").asLong(0))
        list.add(copy)
    }

}
