package obmevio.omega.infra

import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import obmevio.omega.fragments.ViewModelData
import obmevio.omega.model.Mem

/**
 * What a list screen observes: the paged items plus separate states for any load, the first load,
 * a refresh and an empty result.
 */
interface MnemeViewModel {
    fun vmData(): ViewModelData
    fun show(): Boolean

    val items: LiveData<PagedList<Mem>>

    val networkState: LiveData<NetworkState>

    val initialState: LiveData<NetworkState>

    val refreshState: LiveData<NetworkState>

    val emptyState: LiveData<Boolean>
    /**
     * Refreshes the whole data and fetches it from scratch.
     */
    fun refresh()

    /**
     * Retries any failed requests.
     */
    fun retry()

}
