package obmevio.omega.tv

import kotlin.reflect.KProperty

import obmevio.omega.functions.Consumer
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.utils.WeakRef

/**
 * Applies a lock toggle once the request succeeds, carrying the timestamp that was current when
 * the click happened.
 */
internal class ClickLockStateConsumer(
    private val fragment: WeakRef<VideoDetailsFragment>,
    private val fragmentProperty: KProperty<*>,
    private val timestamp: Long,
    private val lock: TagIconItem,
    private val newState: Boolean
) : Consumer<Void> {

    override fun accept(t: Void?) {
        fragment.getValue(null, fragmentProperty)?.let { videoDetailsFragment ->
            if (videoDetailsFragment.lockTimestamp == timestamp) {
                videoDetailsFragment.locked(lock, newState)
            }
        }
    }
}
