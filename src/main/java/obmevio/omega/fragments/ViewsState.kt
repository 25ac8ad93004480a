/*
 * Holds a mutable, unparcelled list of view states; for missing positions view returns o and
 * isEqual returns false.
 */
package obmevio.omega.fragments

data class ViewsState(
    var views: List<ViewState> = emptyList()
) {
    fun clear() {
        views = emptyList()
    }

    fun <T> view(index: Int, f: (ViewState) -> T, o: T): T {
        val viewState = views.getOrNull(index)
        return if (viewState != null) f(viewState) else o
    }

    fun isEqual(pos: Int, state: ViewState): Boolean {
        return views.getOrNull(pos)?.equals(state) ?: false
    }
}
