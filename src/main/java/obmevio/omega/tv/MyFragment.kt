/*
 * Base for the leanback grid screens, whose items are paged in from a request that each subclass
 * supplies through createFunction. loadRows installs a PaginationAdapter and a loading procedure.
 * That procedure sends the request with the adapter's stored cursor, sorts the streamed records
 * into items, pool entries and cursor updates, and appends each page. Selecting an item near the
 * end asks for more, and clicking opens a catalog, a details screen or an error screen.
 */
package obmevio.omega.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SinglePresenterSelector
import androidx.leanback.widget.VerticalGridPresenter
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.tv.widget.PaginationAdapter
import obmevio.omega.tv.widget.PosterCard
import obmevio.omega.tv.widget.RecommendedCard
import obmevio.omega.utils.Helpers

abstract class MyFragment : VerticalGridSupportFragment()
        , BrowseSupportFragment.MainFragmentAdapterProvider
        , OnItemViewClickedListener
        , OnItemViewSelectedListener {

    override fun getMainFragmentAdapter() = MainFragmentAdapter(this)

    // Set by loadRows and null until then, so selections made earlier do nothing.
    var mRowsAdapter: PaginationAdapter? = null

    abstract fun createFunction(): Function
    abstract fun label(): (Mem, Context) -> String

    open fun presenter(): Presenter = CardPresenter(label(), content())
    open fun layoutPresenter(): VerticalGridPresenter {
        val p = VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false)
        p.setNumberOfColumns(5)
        return p
    }
    // A hook applied to each item before it is listed. pool holds the same page's records marked
    // with p, keyed by id, and the default passes the item through unchanged.
    open fun process(mem: Mem,  pool: HashMap<String, Mem>) = mem
    open fun details() = Mem.details()
    open fun content() = CardPresenter.RATING
    open fun clazz() = "GRtou1sGQr-n88G1RkVxRQ"

    // When true, addItem lists the nested object itself instead of merging the outer record into
    // it.
    open fun overwriteOnSerial() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onItemViewClickedListener = this
        setOnItemViewSelectedListener(this)
        // The entrance transition runs only on first creation, not when the fragment is restored
        // from saved state.
        loadRows(savedInstanceState == null)
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        activity?.run {
            when (item) {
                is Mem -> {
                    // Clicking the item with this fixed id does nothing.
                    when (item.id()) {
                        "6BpPc5ScSo-R9SlcH2pzQQ" ->
                            return
                        else ->
                            if (item.json().has("next"))
                                CatalogTvActivity.start(this, item, clazz())
                            else {
                                // When the card type exposes its main image, that image is handed
                                // to the details screen; other views start it without one.
                                when (val view = itemViewHolder.view) {
                                    is ImageCardView ->
                                        VideoDetailsActivity.start(this, item, view.mainImageView)
                                    is RecommendedCard ->
                                        VideoDetailsActivity.start(this, item, view.mainImageView())
                                    is PosterCard ->
                                        VideoDetailsActivity.start(this, item, view.mainImageView())
                                    else ->
                                        VideoDetailsActivity.start(this, item)
                                }
                            }
                    }
                }
                is String ->
                    if (item.contains("Error Fragment"))
                        startActivity(Intent(this, BrowseErrorActivity::class.java))
                    else
                        Toast.makeText(this, item, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onItemSelected(viewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        mRowsAdapter?.run {
            val i = indexOf(item)
            // Loads more when fewer than ten items remain from the selection onward: with 50
            // loaded, selecting index 41 gives 9, so the next page is loaded.
            if (size() - i < 10) {
                doLoad()
            }
        }
    }

    open fun loadRows(transition: Boolean) {
        gridPresenter = layoutPresenter();

        val rowsAdapter = PaginationAdapter(SinglePresenterSelector(presenter()))
        mRowsAdapter = rowsAdapter

        if (transition) {
            prepareEntranceTransition()
        }

        adapter = rowsAdapter

        // Each run gets a fresh pool and list, so records from one page never carry into the next.
        rowsAdapter.loadingProcedure = {
            val pool = HashMap<String, Mem>(500)
            val list = ArrayList<Mem>()
            // Each call builds the request again, reading from at that moment, so every page
            // goes on from the last cursor that was stored.
            createFunction()
                    .p("details", *details())
                    .p("from", rowsAdapter.from)
                    .httpNoCache(this, { data ->
                        when {
                            // Records with p are kept only in the pool, keyed by id, for process
                            // to look up; they are never listed.
                            data.has("p") -> {
                                val mem = Mem(data)
                                pool[mem.id()] = mem
                            }
                            "VU60gBKwSPWa14xQXZM96A" == data.path("ID").asText(null) -> {
                                // This fixed-ID marker carries the next page's cursor in till, and
                                // a missing till stores an empty string.
                                rowsAdapter.from = data.path("till").asText("")
                            }
                            data.path("isItem").asBoolean(false) -> {
                                if (data is ObjectNode) {
                                    addItem(data, list, pool)
                                }
                            }
                            // A batch record both moves the cursor and lists every object inside
                            // it; entries that are not objects are skipped.
                            data.has("inside") -> {
                                rowsAdapter.from = data.path("till").asText("")
                                val inside = data.path("inside")
                                for (item in inside)
                                    if (item is ObjectNode)
                                        addItem(item, list, pool)
                            }
                        }
                        // The same list is returned after every record, so it holds everything
                        // gathered so far for this page.
                        list
                    }, {
                        // A null result skips the append but still marks the load as finished.
                        if (it != null) {
                            rowsAdapter.addAll(rowsAdapter.size(), it)
                            if (transition) {
                                startEntranceTransition()
                            }
                        }
                        rowsAdapter.onLoaded()
                    }, { e ->
                        rowsAdapter.onError(e)
                    })
        }

        rowsAdapter.doLoad()
    }

    open fun addItem(
            obj: ObjectNode,
            list: ArrayList<Mem>,
            pool: HashMap<String, Mem>) {
        var mem = Mem(obj)
        val inner = mem.json().path("aRCfIBjVTvGU8MqqKbSshw")
        if (inner.isObject) {
            // Here the nested object becomes the item. It keeps the outer image value, the outer
            // timestamp (0 when absent) and a season number parsed from the outer label.
            if (overwriteOnSerial()) {
                val older = mem.json()
                val newer = older["aRCfIBjVTvGU8MqqKbSshw"]
                mem = Mem(newer)
                if (older.has("J_idf4PaR7WBF8v-z2zaxA"))
                    mem.json().put("J_idf4PaR7WBF8v-z2zaxA", older["J_idf4PaR7WBF8v-z2zaxA"])
                mem.json().put("timestamp", older.path("timestamp").asLong())
                mem.json().put("seasonNumber", Helpers.seasonNumber(Mem(older).label()))
            } else {
                // The copy keeps the outer record intact while the nested object, still part of
                // the original tree, is edited by join and seasonNumber.
                val episode = mem.json().deepCopy()
                val episodeMem = Mem(episode)
                val es = mem.json()["aRCfIBjVTvGU8MqqKbSshw"]
                if (es is ObjectNode) {
                    mem = Mem(es)
                    mem.join(episodeMem.json())
                    mem.json().put("seasonNumber", Helpers.seasonNumber(episodeMem.label()))
                }
            }
        }
        list.add(process(mem, pool))
    }
}
