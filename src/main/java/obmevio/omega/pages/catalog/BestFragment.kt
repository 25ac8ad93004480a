/*
 * Supplies the info line for each card: when the date field is present it is passed to
 * Helpers.year, otherwise a second string field is shown, falling back to empty text.
 */
package obmevio.omega.pages.catalog

import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers

class BestFragment : CardsFragment() {
    private fun year(mem: Mem): String {
        val date = mem.string("wpokcQiMQPG0C3JPiFTCQg")
        return if (date != null) {
            Helpers.year(date)
        } else {
            mem.string("TluxwFsoTJ-4qHTm3K2yBA", "")
        }
    }

    override fun info(mem: Mem): String {
        return year(mem)
    }
}
