/*
 * Loads pages of Mem items for the Paging library from one request template, moving forward only.
 * loadInitial and loadAfter each build the page request from a copy of the template, answer from
 * the shared response cache when useCache is set, and otherwise fetch. loadInitial blocks on the
 * call, while loadAfter enqueues it. Each reply goes through process, which builds the items with
 * the caller's transform and postProcessing and extracts the next-page key. Progress goes to four
 * LiveData fields, and a failed load leaves a retry closure for retryFailed.
 */
package obmevio.omega.infra

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.Json
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.ConnectorHttp
import obmevio.omega.sebebe.Function
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.Executor

/**
 * data source for "Mem".
 */
class PagedDataSource(
    private val useCache: Boolean,
    private val fn: ObjectNode?,
    private val api: MnemeApi,
    private val networkExecutor: Executor,
    private val transform: (Map<String, Mem>, Mem, MutableList<Mem>) -> Unit,
    private val postProcessing: (pool: Map<String, Mem>, list: MutableList<Mem>) -> List<Mem>
) : PageKeyedDataSource<String, Mem>()
{
    /**
     * Set by each failing load and cleared after any success; retryFailed clears it before running
     * it, so a second call finds nothing to run.
     */
    private var retry: (() -> Any)? = null
    /**
     * Reflects every load, first page or later; initialLoad and isEmpty follow only loadInitial.
     */
    val networkState = MutableLiveData<NetworkState>()
    val initialLoad = MutableLiveData<NetworkState>()
    /**
     * Posted LOADING by invalidate and LOADED or an error by loadInitial.
     */
    val refreshLoad = MutableLiveData<NetworkState>()
    val isEmpty = MutableLiveData<Boolean>()

    fun retryFailed() {
        val prevRetry = retry
        retry = null
        // Runs on the network executor because a retried loadInitial blocks on execute().
        prevRetry?.let {
            networkExecutor.execute {
                it.invoke()
            }
        }
    }

    /**
     * loadInitial always passes null as the previous key, so no page comes before the first.
     */
    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<String, Mem>) {

    }

    /**
     * Calls cleanup on the shared cache before invalidating and posts LOADING so observers see a
     * refresh begin.
     */
    override fun invalidate() {
        ConnectorHttp.cache.cleanup()
        refreshLoad.postValue(NetworkState.LOADING)
        super.invalidate()
    }

    /**
     * Returns null when no template was given. The deep copy keeps the added limit and from
     * parameters out of fn, so later pages start from the clean template; from is the paging key,
     * null for the first page.
     */
    private fun prepare(limit: Int, from: String?): Function? {
        val keysFilter = listOf(
            "hd1OgVEIT4mm4H-8dbx_mw",
            "SeBoOFVlTXWzqIWlwlJWpQ",
            "J_idf4PaR7WBF8v-z2zaxA",
            "T_FTBnA-SZmaMfO7kTxVAQ",
            "wpokcQiMQPG0C3JPiFTCQg",
            "f5VR4LA4QGaBfMvLX4Bodw",
            "mw93ObbCQ82AjKRN-q_GMw",
            "TluxwFsoTJ-4qHTm3K2yBA",
            "6ZihyIJQQ02C_lbKklrVSw"
            ).toTypedArray()

        return fn?.run {
            Function.call(fn.deepCopy())
                .join("details", *keysFilter)
                .p("limit", limit)
                .p("from", from)
        }
    }

    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<String, Mem>) {
        // a view's items held inline: one page, no request
        fn?.get("inside")?.let {
            // Inline items go through the same processing, but their next key is dropped in favour
            // of null, so paging stops after this one page.
            val data = process(it)
            initialLoad.postValue(NetworkState.LOADED)
            refreshLoad.postValue(NetworkState.LOADED)
            isEmpty.postValue(data.list.isEmpty())
            callback.onResult(data.list, null, null)
            return
        }
        val q = prepare(params.requestedLoadSize, null)
        // No template and no inline items: the error goes to all three state fields and no retry
        // is stored.
        if (null == q) {
            val error = NetworkState.error("request wasn't defined")
            networkState.postValue(error)
            initialLoad.postValue(error)
            refreshLoad.postValue(error)
            return
        }

        // Key is the function name followed by the parameters' JSON text, so pages that differ in
        // limit or from get separate entries.
        val cacheKey = q.name() + q.params().toString()
        if (useCache) {
            ConnectorHttp.cache.check(cacheKey)?.let {
                // A null from unserialize falls through to the network request below.
                Json.unserialize(it)?.let { jn ->
                    val data = process(jn)
                    retry = null

                    networkState.postValue(NetworkState.LOADED)
                    initialLoad.postValue(NetworkState.LOADED)
                    refreshLoad.postValue(NetworkState.LOADED)

                    isEmpty.postValue(data.list.isEmpty())
                    callback.onResult(data.list, null, data.after)
                    return
                }
            }
        }

        // execute() below blocks this thread until the reply arrives, unlike loadAfter's enqueue.
        val call: Call<JsonNode> = api.call("data", q.name(), q.params())
        networkState.postValue(NetworkState.LOADING)
        initialLoad.postValue(NetworkState.LOADING)

        try {
            val response = call.execute()
            // A non-2xx reply fails like a network failure and can be retried, as in loadAfter.
            if (!response.isSuccessful) throw IOException("error code: ${response.code()}")
            val body = response.body()
            // Only non-null bodies are stored, as JSON text that the cache branch above parses
            // back.
            if (useCache && null != body) {
                ConnectorHttp.cache.put(cacheKey, body.toString())
            }

            // A null body gives an empty ResponseData, so an empty first page is delivered and
            // isEmpty becomes true.
            val data = process(body)
            retry = null

            networkState.postValue(NetworkState.LOADED)
            initialLoad.postValue(NetworkState.LOADED)
            refreshLoad.postValue(NetworkState.LOADED)

            isEmpty.postValue(data.list.isEmpty())
            callback.onResult(data.list, null, data.after)

        } catch (e: IOException) {
            // Any IOException, including the one thrown above for a non-2xx code, stores a retry
            // that reruns the whole initial load with the same callback.
            retry = { loadInitial(params, callback) }
            val error = NetworkState.error(e.message ?: "unknown error")
            networkState.postValue(error)
            initialLoad.postValue(error)
            refreshLoad.postValue(error)
        }
    }

    /**
     * Updates only networkState, and posts LOADING before the cache check, so even a cache hit
     * passes through LOADING.
     */
    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<String, Mem>) {
        val q = prepare(params.requestedLoadSize, params.key)

        // Fails without storing a retry, as loadInitial does.
        if (null == q) {
            val error = NetworkState.error("request wasn't defined")
            networkState.postValue(error)
            return
        }

        networkState.postValue(NetworkState.LOADING)

        val cacheKey = q.name() + q.params().toString()
        if (useCache) {
            ConnectorHttp.cache.check(cacheKey)?.let {
                Json.unserialize(it)?.let { jn ->
                    val data = process(jn)
                    retry = null

                    // The cached page's after key becomes the next key; a null after tells the
                    // Paging library no further pages exist.
                    callback.onResult(data.list, data.after)
                    networkState.postValue(NetworkState.LOADED)
                    return
                }
            }
        }

        // get the next page
        api.call("data", q.name(), q.params()).enqueue(object : Callback<JsonNode> {
            // A transport failure and a non-2xx reply both store a retry of this same page and
            // callback.
            override fun onFailure(call: Call<JsonNode>, t: Throwable) {
                retry = { loadAfter(params, callback) }
                networkState.postValue(NetworkState.error(t.message ?: "unknown error"))
            }

            override fun onResponse(call: Call<JsonNode>, response: Response<JsonNode>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (useCache && null != body) {
                        ConnectorHttp.cache.put(cacheKey, body.toString())
                    }

                    // Retrofit runs this callback on Android's main thread unless a callback
                    // executor was set, so process and transform run there.
                    val data = process(body)
                    retry = null

                    callback.onResult(data.list, data.after)
                    networkState.postValue(NetworkState.LOADED)
                } else {
                    retry = { loadAfter(params, callback) }
                    networkState.postValue(NetworkState.error("error code: ${response.code()}"))
                }
            }
        })
    }

    /**
     * Reads a JSON array in order, making a Mem from each element; null input gives an empty
     * ResponseData, while a non-array gives empty collections but still calls postProcessing. The
     * element with the marker id is not an item: its till field becomes the next-page key.
     * Elements with a p field enter pool by id before transform runs, so transform sees every
     * pooled item up to the current one. Example: [a with p, marker with till "k", b] gives pool
     * {a}, transform called for a then b, after "k".
     */
    private fun process(data: JsonNode?): ResponseData {
        data ?: return ResponseData()

        var after: String? = null
        val pool = HashMap<String, Mem>(500)
        val list = ArrayList<Mem>(500)
        if (data.isArray) {
            for (j in data) {
                val m = Mem.json(j)
                // this entry carries the paging key instead of an item
                if ("VU60gBKwSPWa14xQXZM96A" == m.id()) {
                    // asText(null) gives null when till is absent, which ends paging; with several
                    // markers the last wins.
                    after = j.path("till").asText(null)
                } else {
                    if (j.has("p")) {
                        // A later element with the same id replaces the earlier one.
                        pool[m.id()] = m
                    }
                    transform(pool, m, list)
                }
            }
        }

        return ResponseData(pool, postProcessing(pool, list), after)
    }
}
