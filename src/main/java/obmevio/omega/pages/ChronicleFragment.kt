/*
 * Builds a date-ordered list of cards from entries that link an object ("ob"), a subject ("su")
 * and a perception ("pe"). Each entry is resolved against the pool, kept only for the first
 * accepted entry per object, passed through isAccepted, copied and stamped with date fields, and
 * postProcessing then sorts on the "datetime" text, newest first. ids persists across processItem
 * calls until reset clears it, so a new pass must begin with reset or objects from the last pass
 * stay excluded.
 */
package obmevio.omega.pages

import android.text.format.DateFormat
import java.util.Date
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.utils.Helpers

open class ChronicleFragment : CardsFragment() {

    /**
     * Object ids already accepted in the current pass; an id is added only after the entry has
     * passed every check, including isAccepted.
     */
    val ids = HashSet<String>()

    override fun reset() {
        ids.clear()
        super.reset()
    }

    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        val node = mem.json()
        // Entries missing any of the three keys are skipped, even though "su" is never read
        // afterwards.
        if (!node.has("ob") || !node.has("su") || !node.has("pe")) {
            return
        }
        val obj = node.path("ob").asText(null) ?: return
        // Only the first accepted entry per object counts; later ones are dropped even if they
        // carry a newer time or a different perception.
        if (ids.contains(obj)) {
            return
        }
        val wh = node.path("wh").asText(null) ?: return
        val item = pool[obj] ?: return
        val pe = node.path("pe").asText("")
        if (!isAccepted(item, pe)) {
            return
        }
        // The id is recorded only after isAccepted, so a rejected entry does not block a later
        // accepted entry for the same object.
        ids.add(obj)
        val copy = Mem.copy(item.json())
        //date
        var ti = node.path("ti").asLong()
        // With no "ti" the release time of the copy is used instead; if there is none, ti stays 0.
        if (ti == 0L) {
            val release = Helpers.release(copy)
            ti = release?.timeInMillis ?: node.path("ti").asLong()
        }
        // Only entries with this wh value use their own time here; all others take the premiere
        // date, then the release date, then Date(ti).
        var date: Date? = if (wh == "vovxcusIQ1GFitk2RetgbA") Date(ti) else null
        if (date == null) {
            val premiere = Helpers.premiere(copy)
            date = premiere?.time
            if (premiere == null || date == null) {
                val release = Helpers.release(copy)
                date = release?.time
            }
        }
        if (date == null) {
            date = Date(ti)
        }

        val c = copy.json()
        val perception = pool[pe]
        if (perception != null) {
            // The whole perception node is stored, and info later reads its label through Mem.of.
            c.put("perception", perception.json())
        }

        // recent entries keep the exact time, older ones only the year
        if (wh == "vovxcusIQ1GFitk2RetgbA" && ti > System.currentTimeMillis() - 365 * 24 * 60 * 60 * 1000L)
            // Example: an entry with this wh value and a ti one day old stores "timestamp", so
            // info shows a relative time.
            c.put("timestamp", ti)
        else
            c.put("timestamp_year", DateFormat.format("yyyy", date).toString())
        // Zero-padded text so the descending string sort in postProcessing orders by date and time.
        c.put("datetime", DateFormat.format("yyyy-MM-dd_HH-mm-ss", date).toString())
        list.add(transform(copy))
    }

    override fun postProcessing(pool: Map<String, Mem>, list: MutableList<Mem>): List<Mem> {
        // An entry without "datetime" sorts as the empty string and so ends up last.
        return list.sortedByDescending { x -> x.json().path("datetime").asText("") }
    }

    override fun info(mem: Mem): String {
        // info prefers the exact timestamp, then the stored year, then Helpers.year of the item.
        val perception = Mem.of(mem.json().path("perception")).label()
        val timestamp = mem.asLong("timestamp")
        if (timestamp != 0L) {
            return Helpers.fromNow(context, timestamp) + "\n" + perception
        }
        val year = mem.string("timestamp_year")
        if (year != null) {
            return year + "\n" + perception
        }
        return Helpers.year(mem) + "\n" + perception
    }

    override fun foldConner(): Boolean = false

    /**
     * Hook for subclasses to filter entries; pe is the raw perception id and may be empty, and the
     * default accepts every entry.
     */
    open fun isAccepted(mem: Mem, pe: String): Boolean {
        return true
    }
}
