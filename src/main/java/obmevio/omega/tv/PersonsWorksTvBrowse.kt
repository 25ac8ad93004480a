/*
 * Shows the works linked to a selected item as rows of grids on a TV browse screen. onCreate reads
 * the item and an optional craft from the activity intent, then loadRows streams "relations"
 * messages: members go into a pool, grouped messages pick members out of that pool, and a marker
 * message publishes the groups into the shared factory. When the stream ends, one ListRow is added
 * per factory id, and its header id is the index the factory later uses to find that row's list.
 * Refs that reach processItems before their member is pooled are dropped, so members must arrive
 * first.
 */
package obmevio.omega.tv

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.HeadersSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.fasterxml.jackson.databind.JsonNode
import java.io.IOException
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import obmevio.common.Analytics
import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.tv.widget.Background
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.weak

class PersonsWorksTvBrowse : BrowseSupportFragment() {

    private val mBackground = Background()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments
        val selected = activity?.intent?.getStringExtra("Item")
        if (selected != null) {
            mSelected = Mem.json(selected)
            mSelectedCraft = activity?.intent?.getStringExtra("Craft")
            // A null parse still runs setupUIElements and loadRows, but loadRows stops after
            // installing an empty adapter.
            if (mSelected == null) Analytics.logEvent("fail_view_works")
            else Analytics.logEvent("view_works", mSelected!!.id())
            setupUIElements()
            loadRows()
        } else {
            Analytics.logEvent("fail_view_works_restart")
            startActivity(Intent(activity, BootActivity::class.java))
        }
    }

    /**
     * The headers fragment gets a back-reference to this browse fragment.
     */
    override fun onCreateHeadersSupportFragment(): HeadersSupportFragment {
        val headers = PersonsWorksHeadersSupportFragment()
        headers.browse = this
        return headers
    }

    /**
     * The background helper follows the fragment lifecycle: it starts here, stops in onStop and is
     * released in onDestroy.
     */
    override fun onStart() {
        super.onStart()
        mBackground.onStart(this)
    }

    override fun onStop() {
        mBackground.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mBackground.onDestroy()
        super.onDestroy()
    }

    // Views
    var mSelected: Mem? = null
    var mSelectedCraft: String? = null
    var factory = PersonsWorksTvFragmentFactory()

    /**
     * Runs before onCreate, so every ListRow added later gets its main fragment from this factory.
     */
    init {
        mainFragmentRegistry.registerFragment(ListRow::class.java, factory)
    }

    private fun setupUIElements() {
        val activity = activity ?: return
        setBrandColor(
            ContextCompat.getColor(
                activity,
                R.color.fastlane_background
            )
        )
        setSearchAffordanceColor(
            ContextCompat.getColor(
                activity,
                R.color.search_opaque
            )
        )

    }

    private fun loadRows() {
        setupEventListeners()
        // The adapter is installed empty at once and rows are only appended when the stream ends.
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        adapter = rowsAdapter

        val selected = mSelected ?: return
        val subject = selected.id()
        val pool = HashMap<String, Mem>(500)
        val groups = HashMap<String, HashMap<String, Mem>>(1000)
        // A weak reference, so callbacks arriving after the fragment is gone return without doing
        // anything.
        val ref by weak(this)

        Function //
            .async("relations")
            .p("subject", subject)
            .p("details", *Mem.details())
            .http(
                this,
                true,
                // process server messages
                Processor { data ->
                    val browse = ref ?: return@Processor null
                    val item = Mem.json(data)
                    // Messages carrying "p" only add to the pool, keyed by id; a repeated id
                    // replaces the earlier member.
                    if (data.has("p")) {
                        // active members
                        pool[item.id()] = item
                    } else if ("VU60gBKwSPWa14xQXZM96A" == item.id()) {
                        // all things subject
                        // sort group by size
                        val groupSet = ArrayList(groups.entries)
                        // Largest group first, e.g. group sizes 3, 10, 1 become rows in the order
                        // 10, 3, 1.
                        Collections.sort(groupSet, SORT_BY_LIST_SIZE)
                        for (group in groupSet) {
                            val view = ArrayList<Mem>(group.value.values)
                            // Groups that ended up empty get no id, so they get no row.
                            if (!view.isEmpty()) {
                                // sort by premiere
                                Collections.sort(view, SORT_BY_PREMIERE)
                                // add view
                                browse.factory.ids.add(group.key)
                                browse.factory.views[group.key] = view
                            }
                        }
                    } else {
                        // things subject
                        val what = data.path("what").asText(null)
                        // Messages without "what" are ignored; otherwise the group for that key is
                        // fetched or created.
                        if (what != null) {
                            var group = groups[what]
                            if (group == null) {
                                group = HashMap(50)
                                groups[what] = group
                            }
                            // Both ref lists feed the same group, and members are keyed by id, so
                            // one member listed twice appears once.
                            browse.processItems(pool, group, data.path("hrMMsqCxT4qJUx4amNjb6g"))
                            browse.processItems(pool, group, data.path("M4Vto_MDTFiVy89eDvbIew"))
                        }
                    }
                    null
                },
                // process the end of the server stream
                Consumer<Void> {
                    val browse = ref ?: return@Consumer
                    // Stays -1 when no row matches the craft; if several rows match, the last one
                    // wins.
                    var rowIndexShow = -1
                    for ((i, itemId) in browse.factory.ids.withIndex()) {
                        val item = pool[itemId]
                        // The header id is the loop index, which createFragment maps back through
                        // ids; the label comes from the pool and is empty if the group key was
                        // never pooled.
                        val header = HeaderItem(i.toLong(), item?.label() ?: "")
                        rowsAdapter.add(ListRow(header, ArrayObjectAdapter()))
                        if (itemId == browse.mSelectedCraft
                            || ("poSMIZNsTVyhHweKgQ02IQ" == browse.mSelectedCraft
                                    && ("bsdTwRGqRESgZuW8KERquw" == itemId || "NYR7A-XrQcaANocK63InTA" == itemId))
                        ) rowIndexShow = rowsAdapter.size() - 1
                    }
                    // select the row of the selected craft
                    if (rowIndexShow != -1 && rowsAdapter === browse.adapter)
                        // Only applied if the adapter was not replaced while the stream ran.
                        browse.selectedPosition = rowIndexShow
                },
                Consumer<IOException> { error ->
                    Log.e("Catalog", "${error.message}", error)
                })
    }

    private fun setupEventListeners() {
        setOnSearchClickedListener {
            (activity)?.startActivity(Intent(activity, SearchActivity::class.java))
        }
        onItemViewClickedListener = ItemViewClickedListener()
    }

    companion object {
        /**
         * Newest premiere first; a member without a premiere counts as Long.MIN_VALUE and sorts
         * last, e.g. members from 2021, none and 2019 sort as 2021, 2019, none.
         */
        internal var SORT_BY_PREMIERE: Comparator<Mem> = Comparator { lhs, rhs ->
            val lsort = Helpers.premiere(lhs)?.timeInMillis
                ?: Long.MIN_VALUE
            val rsort = Helpers.premiere(rhs)?.timeInMillis
                ?: Long.MIN_VALUE
            if (lsort < rsort) 1
            else if (lsort == rsort) 0
            else -1
        }

        /**
         * Orders map entries by descending size, with equal sizes left in their current order,
         * since the sort is stable.
         */
        internal var SORT_BY_LIST_SIZE: Comparator<Map.Entry<String, Map<String, Mem>>> =
            Comparator { lhs, rhs ->
                val lsort = lhs.value.size
                val rsort = rhs.value.size
                if (lsort < rsort) 1
                else if (lsort == rsort) 0
                else -1
            }
    }

    /**
     * A Mem of one class opens another works screen for that item, and any other Mem opens video
     * details; both animate from the card's main image. Strings containing "Error Fragment" open
     * the error screen, and other strings are shown as a toast.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder, row: Row
        ) {
            val activity = activity ?: return

            if (item is Mem) {
                if (item.clazz() == "Kk_-My1oTga88aAfVPd2VQ")
                    PersonsWorksTvActivity.start(
                        activity,
                        item, null,
                        (itemViewHolder.view as ImageCardView).mainImageView
                    )
                else
                    VideoDetailsActivity.start(
                        activity,
                        item,
                        (itemViewHolder.view as ImageCardView).mainImageView
                    )
            } else if (item is String) {
                if (item.contains("Error Fragment")) {
                    val intent = Intent(activity, BrowseErrorActivity::class.java)
                    activity.startActivity(intent)
                } else {
                    Toast.makeText(activity, item, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Resolves each ref against the pool and copies matches of the two accepted classes into the
     * group. Past items are always kept, while current or future ones need a visual; e.g. an
     * upcoming film without a visual is skipped.
     */
    fun processItems(
        pool: MutableMap<String, Mem>,
        map: MutableMap<String, Mem>,
        data: JsonNode
    ) {
        val refs = ArrayList<String>()
        for (element in data) {
            // Elements without a "ref" field are skipped.
            val ref = element.path("ref").asText(null) ?: continue
            refs.add(ref)
        }
        for (ref in refs) {
            val movie = pool[ref] ?: continue
            if (movie.isClass("GRtou1sGQr-n88G1RkVxRQ") || movie.isClass("aRCfIBjVTvGU8MqqKbSshw")) {
                if (!Helpers.isCurrentOrFuture(movie))
                // all
                    map[movie.id()] = movie
                else if (movie.haveVisual())
                // cinema return & soon
                    map[movie.id()] = movie
            }
        }
    }
}
