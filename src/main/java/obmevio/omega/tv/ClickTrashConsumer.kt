package obmevio.omega.tv

import kotlin.reflect.KProperty

import obmevio.omega.functions.Consumer
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.utils.WeakRef

internal class ClickTrashConsumer(
    private val fragment: WeakRef<VideoDetailsFragment>,
    private val fragmentProperty: KProperty<*>,
    private val timestamp: Long,
    private val unlock: TagIconItem
) : Consumer<Void> {

    override fun accept(t: Void?) {
        fragment.getValue(null, fragmentProperty)?.let { videoDetailsFragment ->
            if (videoDetailsFragment.timestamp == timestamp) {
                // Clears the lock before the perception is reset, then drops the questions row and
                // rebuilds the actions.
                videoDetailsFragment.locked(unlock, false)
                videoDetailsFragment.mSelectedMovie
                    .selected(
                        "hd1OgVEIT4mm4H-8dbx_mw",
                        "f-349JdnSjCgmJeiPVMpBQ")
                videoDetailsFragment.mSelectedMovie.remove("perceptionQuestions")
                val obj = videoDetailsFragment.mSelectedMovie.getMem()
                obj?.perception("f-349JdnSjCgmJeiPVMpBQ")
                videoDetailsFragment.setupPerceptionActions()
            }
        }
    }

}
