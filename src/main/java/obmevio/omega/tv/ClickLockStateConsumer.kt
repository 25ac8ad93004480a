/*
 * Applies newState to the lock icon after a request succeeds, as long as the fragment is still
 * alive.
 */
package obmevio.omega.tv

import obmevio.omega.functions.Consumer
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.utils.WeakRef

internal class ClickLockStateConsumer(
    private val fragment: WeakRef<VideoDetailsFragment>,
    private val timestamp: Long,
    private val lock: TagIconItem,
    private val newState: Boolean
) : Consumer<Void> {

    override fun accept(t: Void?) {
        fragment.get()?.let { videoDetailsFragment ->
            if (videoDetailsFragment.lockTimestamp == timestamp) {
                videoDetailsFragment.locked(lock, newState)
            }
        }
    }
}
