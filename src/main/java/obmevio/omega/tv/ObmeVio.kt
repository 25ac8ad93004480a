/*
 * Holds the currently shown Mem and turns its fields into display strings: titles, note,
 * description, two info lines and provider ratings. These return empty text when no Mem is set,
 * except label, which returns null. The class also keeps list rows registered under a group key
 * through put and remove. The colour and update methods walk one registered row's adapter to
 * recolour or refresh matching items, notifying only positions that changed; a key with no
 * registered row makes them do nothing.
 */
package obmevio.omega.tv

import android.content.Context
import com.fasterxml.jackson.databind.node.ArrayNode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import obmevio.omega.R
import obmevio.omega.model.C
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.ColoredItem
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.utils.Helpers

class ObmeVio {

    /**
     * Every accessor reads through a null-safe call, so this may stay unset.
     */
    var mem: Mem? = null

    val listRows = HashMap<String, MyListRow>()

    fun label(): String? {
        return mem?.label()
    }

    fun labelOriginal(): String {
        return mem?.string("t69OHu8kR6mF5-pgurNEgQ") ?: ""
    }

    fun note(context: Context): String {
        return C.generateNote(context, mem?.array("MzYlE4aZRUOixV1hEo2vdg")) ?: ""
    }

    fun significance(): String {
        return mem?.string("T_FTBnA-SZmaMfO7kTxVAQ") ?: ""
    }

    fun description(): String {
        val description = StringBuilder()
        val text = mem?.string("854zYzvaR5SC0MUUtQFN5g")
        if (text != null && text.isNotEmpty()) {
            description.append(text.trim())
        }
        return description.toString()
    }

    fun generateInfo1(): String {
        val result = StringBuilder(30)

        val ageRating = mem?.label("6ZihyIJQQ02C_lbKklrVSw")

        Helpers.append(result, ageRating)
        Helpers.append(result, mem?.label("TKplaP9CQ7iOc4xFFfYlAA"))
        Helpers.append(result, mem?.string("TluxwFsoTJ-4qHTm3K2yBA"))

        val durationMin = mem?.string("UfyxX5FLT6q8xX8e1Qiftw")
        if (durationMin != null) {
            try {
                // SimpleDateFormat is lenient by default, so "135" parses as 135 minutes and
                // formats as "02:15", appended as "02:15:00"; 1440 or more wraps past 24 hours,
                // and non-numeric text throws ParseException and is skipped.
                val inMinutes = SimpleDateFormat("mm", Locale.getDefault()).parse(durationMin)
                val text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(inMinutes)
                Helpers.append(result, "$text:00")
            } catch (ignored: ParseException) {
                //ignored
            }
        }

        // budget
        Helpers.append(result, Helpers.fixBudget(mem?.string("YZWtEFK7TQCMeW6LoXB8QQ")))

        Helpers.append(result, mem?.label("-mjddhNxTZClVasMR627ig"))

        Helpers.append(result, genres().toString())

        // With nothing collected the result is empty; otherwise it begins with a middle-dot
        // separator.
        return if (result.isEmpty()) "" else " \u00B7 " + result.toString()
    }

    fun generateInfo2(): String {
        val result = StringBuilder(30)

        Helpers.append(result, ratings())
        // Ratings come first, then the labels of this array joined with ", ".
        Helpers.append(result,
               join(
                       mem?.array("sts9joMeT-i7bMx2IfLz2g"),
                       ", "))

        return result.toString()
    }

    private fun genres(): StringBuilder {
        val genres = StringBuilder()
        mem?.run {
            json().path("-RU3QjV4RmOs3ZRNRA76zQ").forEach { genre ->
                val label = Mem(genre).label()
                if (genres.isNotEmpty()) {
                    genres.append(", ")
                }
                genres.append(label)
            }
        }
        return genres
    }

    fun ratings(): String {
        val sb = StringBuilder()

        for (provider in Person.providers()) {
            // The loop follows Person.providers(), so output order is that list's order and
            // ratings from providers not in it are left out; only the first rating per provider is
            // used.
            val rating = mem?.ratings()?.firstOrNull { it.provider == provider }
            if (rating != null && rating.isNoneEmpty()) {
                Helpers.append(sb, "${rating.provider()}: ${rating.rate()}")
            }
        }

        return sb.toString()
    }

    private fun join(
            array: ArrayNode?,
            splitter: String): String {
        // A null array yields an empty string rather than throwing.
        if (array != null) {
            val builder = StringBuilder(30)
            array.forEach { tag ->
                val label = Mem(tag).label()
                if (builder.isNotEmpty()) {
                    builder.append(splitter)
                }
                builder.append(label)
            }
            return builder.toString()
        }
        return ""
    }

    fun put(craft: String, listRow: MyListRow) {
        // A second put with the same key replaces the earlier row.
        listRows[craft] = listRow
    }

    fun remove(craft: String) {
        listRows.remove(craft)
    }

    private fun updateColor(
            craft: String,
            id: String,
            color: Int) {
        // Every ColoredItem in the row is touched: matching ids get the new colour and all others
        // are reset to unselected, so after any call only items with this id can carry another
        // colour.
        listRows[craft]?.run {
            adapter?.let { adapter ->
                for (i in 0 until adapter.size()) {
                    val item = adapter.get(i)
                    if (item is ColoredItem) {
                        if (item.mem.id() == id) {
                            // Notifying only when the colour actually changes avoids rebinding
                            // unchanged cards.
                            if (item.color != color) {
                                item.color = color
                                adapter.notifyItemRangeChanged(i, 1)
                            }
                        } else {
                            if (item.color != R.color.unselected) {
                                item.color = R.color.unselected
                                adapter.notifyItemRangeChanged(i, 1)
                            }
                        }
                    }
                }
            }
        }
    }

    fun unselected(group: String, perception: String) {
        updateColor(group, perception, R.color.unselected)
    }

    fun selecting(group: String, perception: String) {
        updateColor(group, perception, R.color.selecting)
    }

    fun selected(group: String, perception: String) {
        updateColor(group, perception, R.color.selected)
    }

    fun update(item: TagIconItem) {

        // Only the row registered under this one key is searched; items in other rows are never
        // refreshed.
        listRows["hd1OgVEIT4mm4H-8dbx_mw"]?.run {
            adapter?.let { adapter ->
                for (i in 0 until adapter.size()) {
                    val adapterItem = adapter.get(i)
                    // Uses equality, so every position holding an item equal to the given one is
                    // notified.
                    if (adapterItem == item) {
                        adapter.notifyItemRangeChanged(i, 1)
                    }
                }
            }
        }
    }
}
