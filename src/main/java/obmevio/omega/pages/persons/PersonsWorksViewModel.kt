/*
 * Loads the works of one subject, grouped by craft, and exposes them as LiveData. The first read
 * of the crafts list starts an asynchronous "relations" call. Its per-node callback puts nodes
 * that have a "p" field into a shared pool and puts the works of other nodes into per-craft maps
 * keyed by the node's "what" text. When the call completes, loaded turns those maps into one
 * sorted works list per craft and publishes the crafts. networkState goes from LOADING to LOADED,
 * or to an error.
 */
package obmevio.omega.pages.persons

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.infra.NetworkState
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.weak

class PersonsWorksViewModel(private val subject: String): ViewModel() {
    val networkState = MutableLiveData<NetworkState>()

    /**
     * Lazy, so the first read of crafts starts load; loaded later fills it by replacing the value.
     */
    private val crafts by lazy {
        val list = MutableLiveData<List<Mem>>()
        load()
        return@lazy list
    }

    /**
     * Works lists keyed by craft id; loaded fills it and refresh empties it.
     */
    private val works = HashMap<String, MutableLiveData<List<Mem>>>()

    fun getCrafts(): LiveData<List<Mem>> = crafts
    /**
     * Returns null if crafts has no value yet, if pos is out of range, or if no works entry exists
     * for that craft's id.
     */
    fun getWorks(pos: Int): LiveData<List<Mem>>? {
        return crafts.value?.getOrNull(pos)?.id()?.let { works[it] }
    }

    fun retry() {
        TODO("not implemented")
    }

    fun refresh() {
        works.clear()
        // Observers see an empty crafts list until the new load completes.
        crafts.value = listOf()
        load()
    }

    private fun load() {
        networkState.postValue(NetworkState.LOADING)
        // Callbacks reach the model only through ref, and skip their work when ref yields null.
        val ref by this.weak()
        val details = arrayOf("hd1OgVEIT4mm4H-8dbx_mw", "SeBoOFVlTXWzqIWlwlJWpQ", "J_idf4PaR7WBF8v-z2zaxA",
            "wpokcQiMQPG0C3JPiFTCQg", "f5VR4LA4QGaBfMvLX4Bodw", "h8J4I1DeTc2RBZEc1J4jWg",
            "T_FTBnA-SZmaMfO7kTxVAQ", "TluxwFsoTJ-4qHTm3K2yBA", "6ZihyIJQQ02C_lbKklrVSw",
            "2EQcwQHmQMWWr1ApR-UhoA")
        // Every node callback of this call shares pool and map, and both are handed to loaded at
        // the end.
        val pool = HashMap<String, Mem>(1000)
        val map = HashMap<String, HashMap<String, Mem>>(1000)
        Function.async("relations")
            .p("subject", subject)
            .p("details", *details).http(this, { node ->
                val mem = Mem.json(node)
                // processItems only finds works that are already in pool, so the order of nodes in
                // the stream decides which works are kept.
                if (node.has("p")) {
                    pool[mem.id()] = mem
                } else if ("VU60gBKwSPWa14xQXZM96A" != mem.id()) {
                    node.path("what").asText(null)?.let {
                        val craftWorks = map.getOrPut(it) { HashMap(50) }
                        ref?.let { model ->
                            model.processItems(pool, craftWorks, node.path("hrMMsqCxT4qJUx4amNjb6g"))
                            model.processItems(pool, craftWorks, node.path("M4Vto_MDTFiVy89eDvbIew"))
                        }
                    }
                }
                null
            }, {
                ref?.loaded(pool, map)
            }, { e ->
                e.printStackTrace()
                Log.e("PersonsWorksFrag", "" + e.message, e)
                networkState.postValue(NetworkState.error(e.message ?: "unknown error"))

            })
    }

    /**
     * Takes crafts in SORT_BY_LIST_SIZE order and sorts each non-empty works list with
     * SORT_BY_PREMIERE. A craft is kept only if its own id is in pool, so a craft whose id never
     * arrived as a "p" node is dropped together with its works.
     */
    internal fun loaded(pool: HashMap<String, Mem>, map: HashMap<String, HashMap<String, Mem>>) {
        val refs = ArrayList<Mem>()
        val entries = ArrayList(map.entries)
        entries.sortWith(PersonsWorksFragment.SORT_BY_LIST_SIZE)
        for (entry in entries) {
            val list = ArrayList(entry.value.values)
            if (list.isNotEmpty()) {
                list.sortWith(PersonsWorksFragment.SORT_BY_PREMIERE)
                pool[entry.key]?.let { craft ->
                    refs.add(craft)
                    try {
                        works[entry.key] = MutableLiveData<List<Mem>>().apply { value = list }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // crafts uses setValue, so this must run on the main thread; networkState uses postValue.
        crafts.value = refs
        networkState.postValue(NetworkState.LOADED)
    }

    /**
     * Collects the "ref" ids from data, then keeps each pooled Mem of either accepted class.
     * Current or future items need a visual, and past ones are kept regardless. Because entries
     * are keyed by id, a work listed twice for one craft appears once.
     */
    internal fun processItems(pool: Map<String, Mem>, craftWorks: MutableMap<String, Mem>, data: JsonNode) {
        val ids = ArrayList<String>()
        for (node in data) {
            node.path("ref").asText(null)?.let { ids.add(it) }
        }
        for (id in ids) {
            val mem = pool[id]
            if (mem != null && (mem.isClass("GRtou1sGQr-n88G1RkVxRQ") ||
                        mem.isClass("aRCfIBjVTvGU8MqqKbSshw"))) {
                if (Helpers.isCurrentOrFuture(mem)) {
                    if (mem.haveVisual()) {
                        craftWorks[mem.id()] = mem
                    }
                } else {
                    craftWorks[mem.id()] = mem
                }
            }
        }
    }
}
