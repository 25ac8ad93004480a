/*
 * Applies the lock state to a tag item once the request completes. It does so only while the
 * fragment is still referenced and its lockTimestamp still equals ts, so callbacks from earlier
 * lock clicks are dropped.
 */
package obmevio.omega.tv

import obmevio.omega.functions.Consumer
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.utils.WeakRef

internal class ClickLockConsumer(
    private val ref: WeakRef<VideoItemDetailsFragment>,
    private val ts: Long, private val item: TagIconItem,
    private val state: Boolean
) : Consumer<Void> {

    override fun accept(v: Void?) {
        with(ref.get()) {
            if (this != null && lockTimestamp == ts) {
                locked(item, state)
            }
        }
    }
}
