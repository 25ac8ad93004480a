package obmevio.omega.infra

import androidx.lifecycle.LiveData
import androidx.paging.PagedList

/**
 * Everything a paged screen observes or triggers for one query.
 */
data class Listing<T>(
    // the LiveData of paged lists for the UI to observe
    val pagedList: LiveData<PagedList<T>>,
    // represents the network request status to show to the user
    val networkState: LiveData<NetworkState>,
    val initialState: LiveData<NetworkState>,
    val refreshState: LiveData<NetworkState>,
    val emptyState: LiveData<Boolean>,
    // refreshes the whole data and fetches it from scratch.
    val refresh: () -> Unit,
    // retries any failed requests.
    val retry: () -> Unit
)
