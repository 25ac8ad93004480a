package obmevio.omega.tv

import kotlin.reflect.KProperty
import obmevio.omega.functions.Consumer
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.utils.WeakRef

private
class ClickTrashConsumer(
    private val ref: WeakRef,
    private val refMetadata: KProperty<*>, private val ts: Long, private val lock: TagIconItem
) : Consumer<Void> {

    /**
     * Resets perception state only if the fragment is alive and the timestamp matches.
     */
    override fun accept(v: Void?) {
        with(ref.getValue(null, refMetadata) as VideoItemDetailsFragment?) {
            if (this != null && timestamp == ts) {
                // Unlocks first, then selects this fixed perception, drops the question row and
                // rebuilds the actions.
                locked(lock, false)
                mSelectedMovie.selected("hd1OgVEIT4mm4H-8dbx_mw", "f-349JdnSjCgmJeiPVMpBQ")
                // Removes the questions row so old answers are no longer shown.
                mSelectedMovie.remove("perceptionQuestions")
                mSelectedMovie.mem?.perception("f-349JdnSjCgmJeiPVMpBQ")
                setupPerceptionActions()
            }
        }
    }
}
