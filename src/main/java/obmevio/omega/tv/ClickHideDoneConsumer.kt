package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode
import kotlin.reflect.KProperty
import obmevio.omega.functions.Consumer
import obmevio.omega.utils.Holder
import obmevio.omega.utils.WeakRef

private
class ClickHideDoneConsumer(
    private val ref: WeakRef, private val refMetadata: KProperty<*>,
    private val ts: Long, private val questions: Holder,
    private val onDone: (String) -> Unit, private val perception: String
) : Consumer<Void> {

    /**
     * Drops the result if the fragment is gone or a newer hide click has changed tsHide.
     */
    override fun accept(v: Void?) {
        (ref.getValue(null, refMetadata) as VideoItemDetailsFragment?)?.let {
            if (it.tsHide == ts) {
                // An unset holder means the reply had no "ask" field, so whenItWasHide keeps its
                // old value.
                if (questions.isSet()) {
                    val node = questions.obj() as JsonNode?
                    it.whenItWasHide = node!!.path("when").asText(null)
                }
                onDone.invoke(perception)
            }
        }
    }
}
