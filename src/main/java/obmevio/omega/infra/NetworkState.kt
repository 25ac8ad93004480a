/*
 * Describes a network call's outcome as a status plus optional message; LOADED and LOADING are
 * shared, and error() builds failures.
 */
package obmevio.omega.infra

/**
 * info about current Network call result
 */
data class NetworkState private constructor(val status: Status, val msg: String? = null) {
    companion object {
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)
        fun error(msg: String?) = NetworkState(Status.FAILED, msg)
    }
}
