/*
 * Shows each item that has a "timestamp" once, labeled with its time relative to now; check holds
 * the ids seen since the last reset.
 */
package obmevio.omega.pages

import obmevio.common.R
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers

class TappedCardsFragment : CardsFragment() {

    private val check = HashSet<String>()

    override fun description() = R.string.desc_tapped

    override fun reset() {
        super.reset()
        check.clear()
    }

    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        if (!mem.json().has("timestamp"))
            return

        // add returns false for an id already seen, so only the first occurrence is kept, and the
        // item itself rather than a copy goes to transform.
        if (!check.add(mem.id()))
            return

        list.add(transform(mem))
    }

    override fun info(mem: Mem): String {
        val ti = mem.asLong("timestamp")
        return Helpers.fromNow(context, ti)
    }

}
