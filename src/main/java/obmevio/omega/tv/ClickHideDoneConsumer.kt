/*
 * Finishes a hide action once it completes. It holds the fragment through a weak reference, so a
 * fragment that is gone is skipped. If the question holder was filled, its "when" text, or null,
 * is stored first; then the movie selection is updated and onDone receives the perception.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Consumer
import obmevio.omega.utils.Holder
import obmevio.omega.utils.WeakRef

internal class ClickHideDoneConsumer(
    private val ref: WeakRef<VideoItemDetailsFragment>,
    private val ts: Long, private val questions: Holder<JsonNode>,
    private val onDone: (String) -> Unit, private val perception: String
) : Consumer<Void> {

    override fun accept(v: Void?) {
        ref.get()?.let {
            // A different tsHide means a later hide has replaced this one, so this stale callback
            // does nothing.
            if (it.tsHide == ts) {
                if (questions.isSet()) {
                    val node = questions.obj()
                    it.whenItWasHide = node!!.path("when").asText(null)
                }
                it.mSelectedMovie.selecting("HaSYuBBMTVG8lZSpJCZAEg", perception)
                onDone.invoke(perception)
            }
        }
    }
}
