/*
 * Turns rows of a search-suggestion cursor into Mem items. bindColumns looks up the four column
 * positions for a cursor. bind then reads each row, escapes its values and joins them into a JSON
 * object for Mem.json.
 */
package obmevio.omega.tv

import android.app.SearchManager
import android.database.Cursor
import androidx.leanback.database.CursorMapper
import com.fasterxml.jackson.core.io.JsonStringEncoder
import obmevio.omega.model.Mem

internal class MemCursorMapper: CursorMapper() {

    /**
     * The column positions live in the companion, so every mapper instance shares them and the
     * last bindColumns call wins.
     */
    companion object {
        private var idIndex: Int = 0
        private var labelIndex: Int = 0
        private var contentIndex: Int = 0
        private var imageUrlIndex: Int = 0

        // escapes a value for use inside a JSON string literal
        private fun quote(value: String?) = String(JsonStringEncoder.getInstance().quoteAsString(value.toString()))
    }

    override fun bindColumns(cursor: Cursor?) {
        cursor?.apply {
            idIndex = getColumnIndex("memId")
            labelIndex = getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)
            contentIndex = getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)
            imageUrlIndex = getColumnIndex("imageUrl")
        }
    }

    /**
     * A null cursor maps to Mem.EMPTY_MEM rather than null.
     */
    override fun bind(cursor: Cursor?): Any? = cursor?.run {
        // Escaping keeps the built JSON valid: a label of say "hi" becomes say \"hi\". A null id
        // or label becomes the text null through toString.
        val id = quote(getString(idIndex))
        val label = quote(getString(labelIndex))
        val content = quote(getString(contentIndex))
        val imageUrl = quote(getString(imageUrlIndex))
        Mem.json("{" +
                """"ID": "$id",""" +
                """"SeBoOFVlTXWzqIWlwlJWpQ": "$label",""" +
                """"854zYzvaR5SC0MUUtQFN5g": "$content",""" +
                """"J_idf4PaR7WBF8v-z2zaxA": "$imageUrl"""" +
                "}").apply {
            // A null content or image URL is left out, not stored as the text null.
            if (isNull(contentIndex)) json().remove("854zYzvaR5SC0MUUtQFN5g")
            if (isNull(imageUrlIndex)) json().remove("J_idf4PaR7WBF8v-z2zaxA")
        }
    } ?: Mem.EMPTY_MEM
}
