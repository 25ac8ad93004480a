/*
 * Shows a grid of videos for one Mem and one season, both read from the launching activity's
 * intent extras. onCreate stores the extras, registers the fragment as its own click and select
 * listener, and then calls loadRows. loadRows installs the grid presenter and a PaginationAdapter
 * whose loadingProcedure streams an index request for memId. Each streamed JSON object is kept in
 * a pool, dropped, or grouped by one of its fields. When the stream completes, only the group
 * keyed by season is appended. Without both extras, loadRows sets no procedure and does not call
 * doLoad.
 */
package obmevio.omega.tv

import android.os.Bundle
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SinglePresenterSelector
import androidx.leanback.widget.VerticalGridPresenter
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.VideoPresenter
import obmevio.omega.tv.widget.PaginationAdapter

class VideosFragment : VerticalGridSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider, OnItemViewClickedListener, OnItemViewSelectedListener {
    var memId : String? = null
    var season : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no activity, or no such extras, memId and season stay null and loadRows loads
        // nothing.
        activity?.intent.let {
            memId = it?.getStringExtra("arg_memid")
            season = it?.getStringExtra("Season")
        }
        setOnItemViewClickedListener(this)
        setOnItemViewSelectedListener(this)
        loadRows()
    }

    /**
     * A new adapter wrapping this fragment is created on every call.
     */
    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = VideosFragmentAdapter(this)

    var mRowsAdapter: PaginationAdapter? = null

    /**
     * The grid is fixed at three columns through setNumberOfColumns.
     */
    private fun layoutPresenter() = VerticalGridPresenter(3, false).also { it.setNumberOfColumns(3) }

    fun presenter(): Presenter = VideoPresenter()

    private fun loadRows() {
        setGridPresenter(layoutPresenter())
        // The adapter is stored and shown before loading starts, so streamed results land in the
        // displayed grid.
        val rowsAdapter = PaginationAdapter(SinglePresenterSelector(presenter()))
        this.mRowsAdapter = rowsAdapter
        adapter = rowsAdapter
        rowsAdapter.run {
            memId?.let { memId ->
                season?.let {
                    season ->
                    loadingProcedure = {
                        val pool = HashMap<String, Mem>(500)
                        val map = LinkedHashMap<String, MutableList<Mem>>()
                        Function.async("index-stream")
                            .p("index_id", "A9kst1KHT2iVPt-0DKHwuw")
                            .p("prefix", memId, Person.language())
                            .p("from_date", "AAAAAAAAAAAAAAAAAAAAAA")
                            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
                            .p(
                                "details",
                                "6ZihyIJQQ02C_lbKklrVSw",
                                "hd1OgVEIT4mm4H-8dbx_mw",
                                "SeBoOFVlTXWzqIWlwlJWpQ",
                                "wpokcQiMQPG0C3JPiFTCQg",
                                "RjutpCrFSYaYnPXBr-8afg",
                                "uML2K8s1R5K5TTZswelsXQ"
                            )
                            .http(this@VideosFragment, { json ->
                                if (json.has("p")) {
                                    val v = Mem(json)
                                    // Objects with a "p" field go into pool by id, and a later
                                    // object with the same id replaces the earlier one.
                                    pool[v.id()] = v
                                } else if ("VU60gBKwSPWa14xQXZM96A" == json.path("ID").asText(null)) {
                                } else if (json.path("isItem").asBoolean(false)) {
                                    // Items are grouped by the text of this field, and items
                                    // lacking it all share one group.
                                    val k = json.path("RjutpCrFSYaYnPXBr-8afg").asText("")
                                    val list = if (map.containsKey(k)) {
                                        map[k]
                                    } else {
                                        ArrayList<Mem>().also {
                                            map[k] = it
                                        }
                                    }
                                    list!!.add(Mem(json))
                                }
                            }, { notUsed ->
                                if (map.isNotEmpty()) {
                                    // Only the group whose key equals season is used: its items
                                    // are appended after the current last one and onLoaded is
                                    // called. If no key matches, nothing is added and onLoaded is
                                    // not called.
                                    for (entry in map) {
                                        if (entry.key == season) {
                                            val list = entry.value
                                            addAll(size(), list)
                                            onLoaded()
                                        }
                                    }
                                }
                            }, { e ->
                                onError(e)
                            })
                    }
                    doLoad()
                }
            }
        }
    }

    /**
     * Clicks and selections are received but do nothing.
     */
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {}

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {}
}
