/*
 * Turns feed entries into cards of the referenced object, annotated with the subject's data, the
 * perception's label and the entry time. transform then writes the text from info into
 * "arg_info_left_top".
 */
package obmevio.omega.pages

import obmevio.common.R
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers

class NewsCardsFragment : CardsFragment() {

    override fun description() = R.string.desc_newsfeed

    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        val node = mem.json()
        if (!node.has("ob") || !node.has("su") || !node.has("pe")) {
            return
        }
        val obj = node.path("ob").asText(null) ?: return
        val item = pool[obj] ?: return
        val copy = Mem.copy(item.json())
        val c = copy.json()
        val person = pool[node.path("su").asText("")]
        // Unlike the perception, the "person" key is written even when "su" does not resolve in
        // the pool.
        c.put("person", person?.json())
        val perception = pool[node.path("pe").asText("")]
        if (perception != null) {
            // Only the label text is stored, which info reads back with asText.
            c.put("perception", perception.label())
        }
        // A missing "ti" becomes 0, which info treats as having no time.
        c.put("timestamp", node.path("ti").asLong(0))
        list.add(transform(copy))
    }

    override fun transform(mem: Mem): Mem {
        val s = info(mem)
        if (s.isNotBlank())
            mem.json().put("arg_info_left_top", s)
        return mem
    }

    override fun info(mem: Mem): String {
        val perception = mem.json().path("perception").asText("")
        var timestamp = mem.asLong("timestamp")
        if (timestamp != 0L) {
            return Helpers.fromNow(context, timestamp) + "\n" + perception
        }
        // With no time the first line stays empty; if the perception is empty too, the result is
        // blank and transform writes nothing.
        return "\n" + perception
    }

}
