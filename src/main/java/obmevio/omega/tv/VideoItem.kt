/*
 * Wraps a Mem record for a TV details screen. The text getters read fields from the wrapped Mem
 * and build the title, the two info lines, the note and the description, and most of them return
 * an empty string when mem is null. The class also holds list rows stored by key through put and
 * remove. The colour and update methods search those rows' adapters and notify only the positions
 * they change, so a row has to be put before those calls do anything.
 */
package obmevio.omega.tv

import android.content.Context

import com.fasterxml.jackson.databind.node.ArrayNode

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import obmevio.omega.R
import obmevio.omega.model.C
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.ColoredItem
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.utils.Helpers

class VideoItem {
    var mem: Mem? = null

    fun label(): String? {
        return mem?.label()
    }

    fun labelOriginal(): String {
        return mem?.string("t69OHu8kR6mF5-pgurNEgQ") ?: ""
    }

    fun note(context: Context): String {
        return C.generateNote(context, mem?.array("MzYlE4aZRUOixV1hEo2vdg")) ?: ""
    }

    /**
     * The output follows the order of Person.providers(), not the order in mem. Ratings whose
     * provider is not in that list, or that fail isNoneEmpty, are left out, and only the first
     * rating found for each provider is used.
     */
    fun ratings(): String {
        val ratings = StringBuilder()

        for (provider in Person.providers()) {
            val rating = mem?.ratings()?.find { it.provider == provider }
            if (rating != null && rating.isNoneEmpty()) {
                Helpers.append(
                    ratings,
                    "${rating.provider()}: ${rating.rate()}"
                )
            }
        }

        return ratings.toString()
    }

    fun significance(): String {
        return mem?.string("T_FTBnA-SZmaMfO7kTxVAQ") ?: ""
    }

    /**
     * An absent field gives an empty result. A whitespace-only value passes the isNotEmpty check
     * but adds nothing once trimmed.
     */
    fun description(): String {
        val body = StringBuilder()

        // Description
        mem?.string("854zYzvaR5SC0MUUtQFN5g")?.apply {
            if (this.isNotEmpty()) {
                body.append(this.trim())
            }
        }
        return body.toString()
    }

    fun generateInfo1(): String {
        val info = StringBuilder(30)

        // The first label is included whenever isClass is not true, which also covers a null mem.
        if (mem?.isClass("sEZ9iRRiTTG8-f11sV_7Xw") != true)
            Helpers.append(info, mem?.label("6ZihyIJQQ02C_lbKklrVSw"))
        Helpers.append(info, mem?.label("TKplaP9CQ7iOc4xFFfYlAA"))
        Helpers.append(info, mem?.string("TluxwFsoTJ-4qHTm3K2yBA"))
        // The value holds minutes; shown as hours and minutes
        mem?.string("UfyxX5FLT6q8xX8e1Qiftw")?.apply {
            // Lenient parsing carries surplus minutes into hours, so "95" parses as 1:35 and is
            // shown as "01:35:00". A value that does not parse is left out of the line.
            try {
                Helpers.append(
                    info,
                    SimpleDateFormat(
                        "HH:mm",
                        Locale.getDefault()
                    ).format(SimpleDateFormat("mm", Locale.getDefault()).parse(this)) + ":00"
                )
            } catch (ignore: ParseException) {
            }
        }
        Helpers.append(info, Helpers.fixBudget(mem?.string("YZWtEFK7TQCMeW6LoXB8QQ")))
        Helpers.append(info, mem?.label("-mjddhNxTZClVasMR627ig"))
        Helpers.append(info, genres().toString())
        // An empty line returns "" so that no bare separator is shown; otherwise the text gets a "
        // · " prefix.
        if (info.isEmpty()) {
            return ""
        }
        return " · ${info}"
    }

    fun generateInfo2(): String {
        val info = StringBuilder(30)
        Helpers.append(info, ratings())
        Helpers.append(info, join(mem?.array("sts9joMeT-i7bMx2IfLz2g"), ", "))
        return info.toString()
    }

    /**
     * When the field is absent, Jackson's path() returns a missing node that iterates as empty, so
     * the builder stays empty.
     */
    private fun genres(): StringBuilder {
        val builder = StringBuilder()
        mem?.apply {
            for (item in json().path("-RU3QjV4RmOs3ZRNRA76zQ")) {
                val genre = Mem(item)
                if (builder.isNotEmpty()) {
                    builder.append(", ")
                }
                builder.append(genre.label())
            }
        }
        return builder
    }

    /**
     * A null array gives "". Otherwise the labels are joined with the splitter placed only between
     * items.
     */
    private fun join(nodes: ArrayNode?, splitter: String): String {
        if (nodes == null) {
            return ""
        }

        val builder = StringBuilder(30)
        nodes.forEach { node ->
            if (builder.isNotEmpty()) {
                builder.append(splitter)
            }
            builder.append(Mem(node).label())
        }
        return builder.toString()
    }

    /**
     * Rows are keyed by group, and put replaces any row already stored under the same key.
     */
    val listRows = HashMap<String, MyListRow>()

    fun put(craft: String, listRow: MyListRow) {
        listRows[craft] = listRow
    }

    fun remove(craft: String) {
        listRows.remove(craft)
    }

    /**
     * Items whose id matches perception get the new colour, and every other ColoredItem in the row
     * is reset to unselected. One call therefore leaves only that id highlighted. Only positions
     * whose colour actually changed are notified, and an unknown group or a null adapter does
     * nothing.
     */
    private fun updateColor(
        group: String,
        perception: String,
        color: Int
    ) {
        listRows[group]?.apply {
            adapter?.apply {
                for (i in 0 until size()) {
                    val item = get(i)
                    if (item is ColoredItem) {
                        if (item.mem.id() == perception) {
                            if (item.color != color) {
                                item.color = color
                                notifyItemRangeChanged(i, 1)
                            }
                        } else {
                            if (item.color != R.color.unselected) {
                                item.color = R.color.unselected
                                notifyItemRangeChanged(i, 1)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Because non-matching items are reset as well, this call leaves every coloured item in the
     * row unselected.
     */
    fun unselected(group: String, perception: String) {
        updateColor(group, perception, R.color.unselected)
    }

    fun selecting(group: String, perception: String) {
        updateColor(group, perception, R.color.selecting)
    }

    fun selected(group: String, perception: String) {
        updateColor(group, perception, R.color.selected)
    }

    /**
     * Items are matched with equals, and every matching position in that one row is redrawn.
     */
    fun update(item: TagIconItem) {
        listRows["hd1OgVEIT4mm4H-8dbx_mw"]?.apply {
            adapter?.apply {
                for (i in 0 until size()) {
                    val itemHere = get(i)
                    if (itemHere == item) {
                        notifyItemRangeChanged(i, 1)
                    }
                }
            }
        }
    }
}
