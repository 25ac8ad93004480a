package obmevio.omega.tv

import kotlin.reflect.KProperty
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.utils.WeakRef

private
class ClickAnswerSelectConsumer(
    private val ref: WeakRef, private val refMetadata: KProperty<*>,
    private val whenMem: Mem
) : Consumer<Void> {

    /**
     * Runs only if the fragment is still alive, so a reply after it is gone does nothing.
     */
    override fun accept(v: Void?) {
        (ref.getValue(null, refMetadata) as VideoItemDetailsFragment?)?.let {
            // Stores the chosen answer's id so later rows can show it as selected.
            it.whenItWas = whenMem.id()
            it.mSelectedMovie.selected("perceptionQuestions", whenMem.id())
        }
    }
}
