/*
 * Builds cards for a daily selection: each card gets a year in "arg_info_left_top" and the lines
 * of its "info" array in "arg_info_above", and postProcessing flags the first card to show a big
 * visual.
 */
package obmevio.omega.pages

import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers

class OfTheDayFragment : CardsFragment() {

    private fun year(mem: Mem): String {
        // The value under this key goes through Helpers.year; without it, the other key's text is
        // returned as is, or an empty string.
        var s = mem.string ("wpokcQiMQPG0C3JPiFTCQg")
        if (s != null) {
            return Helpers.year(s)
        }
        return mem.string("TluxwFsoTJ-4qHTm3K2yBA", "")
    }


    override fun info(mem: Mem): String {
        return year(mem)
    }

    override fun transform(mem: Mem): Mem {
        var s = info(mem)
        if (s.isNotBlank())
            mem.json().put("arg_info_left_top", s)

        val labels = StringBuilder()
        // Each element of "info" is followed by a newline; with no "info" array the result is an
        // empty string.
        for (line in mem.json().path("info")) {
            labels.append(line.textValue())
            labels.append("\n")
        }
        mem.json().put("arg_info_above", labels.toString())
        return mem
    }

    override fun postProcessing(pool: Map<String, Mem>, list: MutableList<Mem>): List<Mem> {
        if (list.size > 0) {
            // Only the first card, in the order the list already has, gets the big visual.
            list.get(0).json().put("arg_visual_big", true)
        }
        return list
    }


}
