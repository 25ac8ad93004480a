/*
 * Builds a Listing of Mem items paged from MnemeApi: DataSourceFactory creates the data sources,
 * LivePagedListBuilder pages them on networkExecutor, and every state and action is taken from the
 * factory's current source.
 */
package obmevio.omega.infra

import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder

import com.fasterxml.jackson.databind.node.ObjectNode

import java.util.concurrent.Executor

import obmevio.omega.model.Mem

class InMemoryRepository(private val api: MnemeApi, private val networkExecutor: Executor) {
  fun data(useCache: Boolean, query: ObjectNode?, pageSize: Int,
           transform: (Map<String, Mem>, Mem, MutableList<Mem>) -> Unit,
           postProcessing: (Map<String, Mem>, MutableList<Mem>) -> List<Mem>): Listing<Mem> {

    val sourceFactory = DataSourceFactory(useCache, query, api, networkExecutor, transform, postProcessing)
    val pagedList = LivePagedListBuilder(sourceFactory, pageSize).setFetchExecutor(networkExecutor).build()
    // Each state switchMaps over sourceLiveData, so after an invalidation it follows the new
    // source rather than the discarded one.
    val initialState = Transformations.switchMap(sourceFactory.sourceLiveData) { it.initialLoad }
    val refreshState = Transformations.switchMap(sourceFactory.sourceLiveData) { it.refreshLoad }
    val emptyState = Transformations.switchMap(sourceFactory.sourceLiveData) { it.isEmpty }
    val networkState = Transformations.switchMap(sourceFactory.sourceLiveData) { it.networkState }
    // Invalidating makes the builder request a fresh source from the factory; both actions do
    // nothing before any source exists.
    val refresh: () -> Unit = { sourceFactory.sourceLiveData.value?.invalidate() }
    val retry: () -> Unit = { sourceFactory.sourceLiveData.value?.retryFailed() }

    return Listing(
        pagedList = pagedList,
        networkState = networkState,
        refreshState = refreshState,
        refresh = refresh,
        retry = retry,
        initialState = initialState, emptyState = emptyState
    )
  }
}
