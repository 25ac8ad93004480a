/*
 * Builds a new PagedDataSource each time paging asks for one, passing the constructor arguments
 * through unchanged, and publishes each new source through sourceLiveData.
 */
package obmevio.omega.infra

import androidx.paging.DataSource

import com.fasterxml.jackson.databind.node.ObjectNode

import androidx.lifecycle.MutableLiveData

import java.util.concurrent.Executor

import obmevio.omega.model.Mem

class DataSourceFactory(
    private val useCache: Boolean,
    private val fn: ObjectNode?,
    private val api: MnemeApi,
    private val networkExecutor: Executor,
    private val transform: (Map<String, Mem>, Mem, MutableList<Mem>) -> Unit,
    private val postProcessing: (Map<String, Mem>, MutableList<Mem>) -> List<Mem>
): DataSource.Factory<String, Mem>() {
    val sourceLiveData = MutableLiveData<PagedDataSource>()
    override fun create(): DataSource<String, Mem> {
        val source = PagedDataSource(useCache, fn, api, networkExecutor, transform, postProcessing)
        // postValue lets create run off the main thread; observers receive the source later.
        sourceLiveData.postValue(source)
        return source
    }
}
