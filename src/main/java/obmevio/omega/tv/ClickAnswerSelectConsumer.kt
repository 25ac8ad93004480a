/*
 * After a successful answer request, records the chosen Mem's id as whenItWas and selects it in
 * the perceptionQuestions row of whichever details fragment the weak reference still holds.
 */
package obmevio.omega.tv

import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.utils.WeakRef

internal class ClickAnswerSelectConsumer(private val fragment: WeakRef<*>, val whenMem: Mem) :
    Consumer<Void> {

    override fun accept(t: Void?) {
        (fragment.get() as? VideoDetailsFragment)?.let { videoDetailsFragment ->
            videoDetailsFragment.whenItWas = whenMem.id()
            videoDetailsFragment.mSelectedMovie.selected(
                "perceptionQuestions",
                whenMem.id()
            )
        }
        // Runs after either branch, but only a VideoItemDetailsFragment referent also rebuilds its
        // perception actions.
        acceptVideoItem()
    }

    private fun acceptVideoItem() {
        (fragment.get() as? VideoItemDetailsFragment)?.let {
            it.whenItWas = whenMem.id()
            it.mSelectedMovie.selected("perceptionQuestions", whenMem.id())
            it.setupPerceptionActions()
        }
    }
}
