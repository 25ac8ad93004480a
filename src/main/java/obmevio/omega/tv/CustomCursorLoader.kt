/*
 * Builds search suggestions for a TV query as a cursor, on a background thread. Queries of one
 * character or fewer return an empty cursor. Otherwise the "search" function is called
 * synchronously for at most ten results and the returned JSON array is walked. Reference nodes are
 * pooled by id, and each item node becomes one row holding its title, a subtitle built from a
 * string field and three resolved references, its id and its image. Cancellation is checked before
 * the request, after it and on every node, and returns null; an exception is logged and the rows
 * added so far are returned.
 */
package obmevio.omega.tv

import android.app.SearchManager
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.BaseColumns
import android.util.Log

import androidx.loader.content.AsyncTaskLoader

import obmevio.omega.Json
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.utils.Helpers

class CustomCursorLoader(context: Context, val query: String) : AsyncTaskLoader<Cursor>(context) {

  /**
   * The column order must match the value order of the addRow call at the end of the loop.
   */
  private val sAutocompleteColNames = arrayOf<String>(
    BaseColumns._ID,  // must include this column
    SearchManager.SUGGEST_COLUMN_TEXT_1,
    SearchManager.SUGGEST_COLUMN_TEXT_2,
    "memId",
    "imageUrl"
  )

  /**
   * Fields requested with each search result; four of them are read when the subtitle is built.
   */
  val DETAILS = arrayOf(
    "6ZihyIJQQ02C_lbKklrVSw",
    "SeBoOFVlTXWzqIWlwlJWpQ",
    "J_idf4PaR7WBF8v-z2zaxA",
    "TluxwFsoTJ-4qHTm3K2yBA",
    "nCBZdVmwRj6gwfkgJcVwbA",
    "hd1OgVEIT4mm4H-8dbx_mw"
  )

  /**
   * Each start forces a new load; no earlier result is delivered instead.
   */
  override fun onStartLoading() = forceLoad()

  override fun loadInBackground(): Cursor? {
    val cursor = MatrixCursor(sAutocompleteColNames)
    // An empty or one-character query returns an empty cursor without making any request.
    if (query.length <= 1) {
      return cursor
    }
    try {
      if (isLoadInBackgroundCanceled) {
        return null
      }

      val res =
        Function.call("search")
          .p("text", query)
          .p("limit", 10).p("doCleanup", true)
          .p("details", *DETAILS)
          .httpCall().execute()

      if (isLoadInBackgroundCanceled) {
        return null
      }

      val text =
        res
          .body ?: return null

      val node = Json.mapper.readTree(text.string())

      val pool = HashMap<String, Mem>()

      // row ids count only the rows that are added
      var index = 0
      for (item in node) {

        if (isLoadInBackgroundCanceled) {
          return null
        }

        val mem = Mem(item)
        // "p" nodes are kept so later items can resolve their references through pool; one
        // arriving after the item that needs it is not found.
        if (item.has("p")) {
          pool.put(mem.id(), mem)
        }
        // A node that has both "p" and "isItem" is pooled and also becomes a row.
        if (item.has("isItem")) {

          val subtitle = StringBuilder(30)
          Helpers.append(subtitle, mem.string("TluxwFsoTJ-4qHTm3K2yBA"))
          Helpers.append(
            subtitle,
            mem.resolve(pool, "nCBZdVmwRj6gwfkgJcVwbA", "craft").label()
          )
          Helpers.append(
            subtitle,
            mem.resolve(pool, "nCBZdVmwRj6gwfkgJcVwbA", "what").label()
          )
          Helpers.append(subtitle, mem.resolve(pool, "6ZihyIJQQ02C_lbKklrVSw").label())

          // Example: if the third node is the first item node, its row id is 0.
          cursor.addRow(arrayOf<Any?>(index, mem.label(), subtitle.toString(), mem.id(), mem.visual()))
          index++
        }
      }
    } catch (e: Exception) {
      Log.e("SEARCH", e.message ?: "unknown")
    }

    return cursor
  }
}
