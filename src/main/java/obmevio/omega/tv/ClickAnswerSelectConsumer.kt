package obmevio.omega.tv

import kotlin.reflect.KProperty

import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.utils.WeakRef

/**
 * Holds the fragment through a weak reference so a pending answer request does not keep a
 * destroyed fragment alive.
 */
internal class ClickAnswerSelectConsumer(private val fragment: WeakRef<VideoDetailsFragment>, private val fragmentProperty: KProperty<*>, val whenMem: Mem) :
    Consumer<Void> {

    override fun accept(t: Void?) {
        // When the fragment has been collected, the answer is dropped without effect.
        fragment.getValue(null, fragmentProperty)?.let { videoDetailsFragment ->
            videoDetailsFragment.whenItWas = whenMem.id()
            videoDetailsFragment.mSelectedMovie.selected(
                "perceptionQuestions",
                whenMem.id()
            )
        }
    }
}
