/*
 * Library cards whose text is the release year over the label of the entry's perception object.
 */
package obmevio.omega.pages.library

import com.fasterxml.jackson.databind.JsonNode

import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers

class LibraryCardsFragment : CardsFragment() {
    /**
     * True only when hosted by a LibraryActivity that restored a person id.
     */
    override fun foldConner(): Boolean {
        val activity = activity
        return activity is LibraryActivity && activity.mPersonId != null
    }

    private fun year(mem: Mem): String {
        return Helpers.year(mem)
    }

    override fun info(mem: Mem): String {
        // If there is no perception field, path yields a missing node, so the second line shows
        // whatever label that gives.
        val perception = Mem.of(mem.json().path("perception"))
        return year(mem) + "\n" + perception.label()
    }
}
