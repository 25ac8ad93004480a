package obmevio.omega.tv

import android.view.View
import android.widget.Toast
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import com.fasterxml.jackson.databind.JsonNode
import kotlin.reflect.KProperty
import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.ColoredItem
import obmevio.omega.tv.presenter.TagPresenter
import obmevio.omega.utils.Holder
import obmevio.omega.utils.WeakRef
import obmevio.omega.utils.weak

private
class ClickPerceptionConsumer(
    private val ref: WeakRef, private val refMetadata: KProperty<*>,
    private val ts: Long, private val perception: String,
    private val onDone: (String) -> Unit, private val questions: Holder
) : Consumer<Void> {

    /**
     * Builds the question row for a chosen perception once the request completes.
     */
    override fun accept(v: Void?) {
        with(ref.getValue(null, refMetadata) as VideoItemDetailsFragment?) {
            // Ignores replies for clicks older than the fragment's current timestamp.
            if (this != null && timestamp == ts) {
                // This perception skips the selection and question row and only runs onDone.
                if (perception == "hHb2SovsQdWSRyJ6MD23Dw") {
                    onDone.invoke(perception)
                    return
                }
                // Marks the clicked perception selected before the row is rebuilt.
                mSelectedMovie.selected("hd1OgVEIT4mm4H-8dbx_mw", perception)
                mSelectedMovie.mem?.perception(perception)

                val listRowAdapter = ArrayObjectAdapter(TagPresenter())

                // Without questions the row is still put, but empty, which clears earlier answers.
                if (questions.isSet()) {
                    val node = questions.obj() as JsonNode
                    val time = node.path("time").asText()
                    // A missing "when" gives null, so no answer shows as selected.
                    whenItWas = node.path("when").asText(null)
                    // weak reference so the row's listeners do not keep the fragment alive
                    val rf by this.weak()
                    // One button for each entry in the "ask" array.
                    for (askNode in node.path("ask")) {
                        val mem = Mem(askNode)
                        // The listener reads the weak reference at click time and only skips
                        // clickAnswer when the fragment is gone.
                        val listener = View.OnClickListener {
                            with(rf as VideoItemDetailsFragment?)
                            {
                                this?.clickAnswer(mem, time)
                            }
                            Toast.makeText(context, mem.label(), Toast.LENGTH_SHORT).show()
                        }
                        // Highlights the answer whose id matches the stored whenItWas.
                        val color = if (mem.id() == whenItWas) R.color.selected
                        else R.color.unselected
                        listRowAdapter.add(
                            ColoredItem(mem, color, listener)
                        )
                    }
                }
                val headerItem = HeaderItem(0, "")
                mSelectedMovie.put(
                    "perceptionQuestions",
                    MyListRow("perceptionQuestions", headerItem, listRowAdapter)
                )

                // Called last, after the row is in place.
                onDone.invoke(perception)
            }
        }
    }
}
