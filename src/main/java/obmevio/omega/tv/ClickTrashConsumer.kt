/*
 * After a successful reset request, returns the item to its unlocked, fixed-perception state on
 * whichever details fragment is alive and still has the click's timestamp. Both fragment kinds run
 * the same steps in order: unlock the icon, select the fixed perception in the perception row,
 * remove the perceptionQuestions row, store that perception on the Mem, and rebuild the perception
 * actions.
 */
package obmevio.omega.tv

import obmevio.omega.functions.Consumer
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.utils.WeakRef

internal class ClickTrashConsumer(
    private val fragment: WeakRef<*>,
    private val timestamp: Long,
    private val unlock: TagIconItem
) : Consumer<Void> {

    override fun accept(t: Void?) {
        (fragment.get() as? VideoDetailsFragment)?.let { videoDetailsFragment ->
            if (videoDetailsFragment.timestamp == timestamp) {
                videoDetailsFragment.locked(unlock, false)
                videoDetailsFragment.mSelectedMovie
                    .selected(
                        "hd1OgVEIT4mm4H-8dbx_mw",
                        "f-349JdnSjCgmJeiPVMpBQ")
                videoDetailsFragment.mSelectedMovie.remove("perceptionQuestions")
                videoDetailsFragment.mSelectedMovie.mem?.perception("f-349JdnSjCgmJeiPVMpBQ")
                videoDetailsFragment.setupPerceptionActions()
            }
        }
        acceptVideoItem()
    }

    private fun acceptVideoItem() {
        // Copied to locals because inside with the fragment is this, and its own timestamp would
        // shadow this one.
        val ts = this.timestamp
        val lock = this.unlock
        with(fragment.get() as? VideoItemDetailsFragment) {
            if (this != null && this.timestamp == ts) {
                locked(lock, false)
                mSelectedMovie.selected("hd1OgVEIT4mm4H-8dbx_mw", "f-349JdnSjCgmJeiPVMpBQ")
                mSelectedMovie.remove("perceptionQuestions")
                mSelectedMovie.mem?.perception("f-349JdnSjCgmJeiPVMpBQ")
                setupPerceptionActions()
            }
        }
    }

}
