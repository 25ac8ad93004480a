/*
 * Fills a paginated card grid from a streamed server response. Each load's nodes go through
 * processItem, which stamps sort keys and stores items in the fragment-wide library, until a
 * marker node sets the next `from` and calls postProcessing to sort that whole library into the
 * load's list. uiProcessing then merges the list into the adapter, and lastPosition, set by
 * postProcessing, tells onItemSelected when to request another page.
 */
package obmevio.omega.tv

import android.content.Context
import android.text.format.DateFormat
import android.widget.Toast
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SinglePresenterSelector
import androidx.leanback.widget.VerticalGridPresenter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.Date
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.tv.widget.PaginationAdapter
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.weak

abstract class StreamFragment : MyFragment() {
    /**
     * Stays -1 until the first postProcessing, so until then every selection triggers a load.
     */
    protected var lastPosition = -1

    open fun defaultWhen(): String = "UP2UjQO4QvSnxGWQtgo4CA"
    open fun useCache() = true

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        mRowsAdapter?.also { rows ->
            val index = rows.indexOf(item)
            // With lastPosition 40 and index 38, the gap of 2 is compared against
            // numberBeforeStartLoading.
            if (lastPosition == -1 || lastPosition - index < rows.numberBeforeStartLoading) {
                rows.doLoad()
            }
            if (rows.from == "" && index == rows.size() - 1) {
                context?.also {
                    Toast.makeText(it, rows.size().toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Prefers the year stamped by processItem; otherwise a zero timestamp falls back to
     * Helpers.year and any other timestamp to a relative time.
     */
    override fun label(): (Mem, Context) -> String = { mem, context ->
        mem.string("timestamp_year") ?: run {
            val timestamp = mem.asLong("timestamp")
            if (timestamp == 0L) Helpers.year(mem) else Helpers.fromNow(context, timestamp)
        }
    }
    override fun content(): (Mem, Context) -> String = { mem, _ ->
        mem.json().path("perception").asText("")
    }

    override fun loadRows(transition: Boolean) {

        VerticalGridPresenter(3, false).also {
            it.numberOfColumns = 5
            gridPresenter = it
        }
        // A new adapter on every call drops earlier rows, while the fragment-level library keeps
        // its items.
        val visualAdapter = PaginationAdapter(SinglePresenterSelector(CardPresenter(label(), content())), 40)
        mRowsAdapter = visualAdapter
        if (transition) prepareEntranceTransition()
        adapter = visualAdapter

        val ref by weak()

        // The local `library` shadows the field: it only collects nodes with a p key so
        // processItem can resolve perception labels. The first page asks for 50 entries, later
        // pages 500.
        visualAdapter.loadingProcedure = {

            val library = HashMap<String, Mem>(500)

            val declaredItems = ArrayList<Mem>(500)

            createFunction()
                .p("details", *Mem.details()).p("from", visualAdapter.from)
                .p("limit", if (visualAdapter.size() == 0) 50 else 500)
                .http(this, useCache(), { json ->
                    val mem = Mem.json(json)
                    if (json.has("p")) library.put(mem.id(), mem)
                    when (mem.id()) {
                        "VU60gBKwSPWa14xQXZM96A" -> ref?.also {
                            visualAdapter.from = json.path("till").asText("")
                            it.postProcessing(declaredItems)
                        }
                        else -> processItem(declaredItems, library, json)
                    }
                    null
                }, {
                    // Read before uiProcessing fills the adapter; otherwise no load would count as
                    // the first.
                    val firstLoad = visualAdapter.size() == 0
                    uiProcessing(declaredItems, visualAdapter)
                    if (firstLoad && transition) startEntranceTransition()
                    visualAdapter.onLoaded()
                }, {
                    visualAdapter.onError(it)
                })
        }

        visualAdapter.doLoad()
    }

    /**
     * Keeps the shared prefix and replaces everything from the first differing position, so
     * unchanged cards are not rebound; if list matches the start of shown, nothing changes.
     */
    fun uiProcessing(list: MutableList<Mem>, shown: ArrayObjectAdapter) {
        if (shown.size() == 0) {
            shown.addAll(0, list)
        }
        else {
            // first position where the shown items differ from the new list
            var safe = -1
            // Equality uses equals: shown A,B,C against list A,B,D,E stops at 2, so C is removed
            // and D,E are appended.
            for (i in list.indices) {
                if (i >= shown.size() || shown.get(i) != list[i]) {
                    safe = i
                    break
                }
            }
            if (safe > -1) {
                shown.removeItems(safe, shown.size() - safe)
                shown.addAll(safe, list.subList(safe, list.size))
            }
        }
    }

    /**
     * Keyed by id, so a repeated id replaces its earlier entry; never cleared, so it grows across
     * loads.
     */
    internal val library: MutableMap<String, Mem> = LinkedHashMap(1000)

    open fun processItem(list: MutableList<Mem>, pool: MutableMap<String, Mem>, data: JsonNode) {
        if (!data.path("isItem").asBoolean(false)) return

        if (!data.has("SeBoOFVlTXWzqIWlwlJWpQ") || !data.has("J_idf4PaR7WBF8v-z2zaxA")) return
        var item = data as ObjectNode
        // A nested object under this key becomes the item, carrying over the outer node's value
        // for the other required key.
        if (item.has("aRCfIBjVTvGU8MqqKbSshw")) {
            item = item["aRCfIBjVTvGU8MqqKbSshw"] as ObjectNode
            if (data.has("J_idf4PaR7WBF8v-z2zaxA")) item.put("J_idf4PaR7WBF8v-z2zaxA", data["J_idf4PaR7WBF8v-z2zaxA"])
        }

        val mem = Mem.copy(item)

        val perception = item.path("hd1OgVEIT4mm4H-8dbx_mw").path(Person.id())

        val perceptionRef = perception.path("ref").asText(null)
        val perceptionTime = perception.path("ti")
        val perceptionWh: String

        var timestamp = perceptionTime.asLong()
        // Without a perception time, the node's own timestamp is used and the state is fixed
        // regardless of defaultWhen().
        if (timestamp == 0L) {
            timestamp = data.path("timestamp").asLong()
            perceptionWh = "UP2UjQO4QvSnxGWQtgo4CA"
        }
        else {
            perceptionWh = perception.path("wh").asText(defaultWhen())
        }
        // one year before the current time
        val yearAgo = System.currentTimeMillis() - 31536000000L

        mem.json().also { jm ->
            pool[perceptionRef]?.also { jm.put("perception", it.label()) }
            // Sorted descending as strings, every 1_ key ranks above every 0_ key, and the
            // zero-padded date part puts newer items first within each group.
            if (perceptionWh == "vovxcusIQ1GFitk2RetgbA" && timestamp > yearAgo) {
                jm.put("justNow", true)
                jm.put("orderBy", "1_${DateFormat.format("yyyy-MM-dd_HH-mm-ss", Date(timestamp))}")
            }
            else {
                val date = (Helpers.premiere(mem)?.time
                    ?: Helpers.release(mem)?.time
                    ?: Date(timestamp))
                jm.put("orderBy", "0_${DateFormat.format("yyyy-MM-dd_HH-mm-ss", date)}")
                jm.put("timestamp_year", "${DateFormat.format("yyyy", date)}")
            }
        }

        library[mem.id()] = mem
    }

    open fun postProcessing(list: MutableList<Mem>) {

        var last: Mem? = null

        val declaredItems = ArrayList<Mem>(library.size)
        declaredItems.addAll(library.values)
        declaredItems.sortedByDescending { it.json().path("orderBy").asText("") }.also { sorted ->
            for (mem in sorted) { if (mem.json().has("justNow")) last = mem else break }
            list.addAll(sorted)
            lastPosition = if (last == null) sorted.size else sorted.indexOf(last)
        }
    }
}
