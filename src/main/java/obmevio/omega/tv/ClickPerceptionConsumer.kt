/*
 * Finishes a perception click after the request succeeds, on whichever details fragment kind the
 * weak reference holds, but only if its timestamp still matches the one captured at click time.
 * For one fixed perception id it only calls onDone. For any other id it selects the perception in
 * the perception row, stores it on the Mem, and rebuilds the perceptionQuestions row from the
 * question node that ClickPerceptionNodeProcessor put into the shared holder, then calls onDone.
 * Both fragment kinds run the same steps in the same order.
 */
package obmevio.omega.tv

import android.view.View
import android.widget.Toast

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter

import com.fasterxml.jackson.databind.JsonNode

import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.ColoredItem
import obmevio.omega.tv.presenter.TagPresenter
import obmevio.omega.utils.Holder
import obmevio.omega.utils.WeakRef
import obmevio.omega.utils.weak

internal class ClickPerceptionConsumer(
    private val fragment: WeakRef<*>,
    private val timestamp: Long,
    private val perception: String,
    private val onDone: (perception: String) -> Unit,
    private val questions: Holder<JsonNode>
) : Consumer<Void> {

    override fun accept(t: Void?) {
        (fragment.get() as? VideoDetailsFragment)?.let { videoDetailsFragment ->
            if (videoDetailsFragment.timestamp == timestamp) {
                if ("hHb2SovsQdWSRyJ6MD23Dw" != perception) {
                    videoDetailsFragment.mSelectedMovie
                        .selected("hd1OgVEIT4mm4H-8dbx_mw", perception)
                    videoDetailsFragment.mSelectedMovie.mem?.perception(perception)
                    val presenter: Presenter = TagPresenter()
                    val adapter = ArrayObjectAdapter(presenter)
                    // If the response had no ask field, the holder stays unset and the row is
                    // stored with an empty adapter.
                    if (questions.isSet) {
                        val questionsNode = questions.obj() as JsonNode
                        val time = questionsNode.path("time").asText()
                        // asText(null) yields null when the when field is absent, which replaces
                        // any earlier whenItWas value.
                        videoDetailsFragment.whenItWas = (questionsNode.path("when")
                            .asText(null))
                        // Read through weak(), so the click listener reaches the fragment only
                        // while it is still alive and otherwise skips clickAnswer.
                        val strongFragment by videoDetailsFragment.weak()
                        for (node in questionsNode.path("ask")) {
                            val mem = Mem(node)
                            val listener = View.OnClickListener {
                                strongFragment?.clickAnswer(mem, time)
                                Toast.makeText(videoDetailsFragment.context, mem.label(), Toast.LENGTH_SHORT).show()
                            }
                            // An answer whose id equals whenItWas gets the selected color. With
                            // three ask nodes and when matching the second, only that item is
                            // highlighted.
                            adapter.add(
                                ColoredItem(mem,
                                    if (mem.id() == videoDetailsFragment.whenItWas) R.color.selected else R.color.unselected,
                                    listener))
                        }
                    }
                    val header = HeaderItem(0, "")
                    videoDetailsFragment.mSelectedMovie.put("perceptionQuestions", MyListRow("perceptionQuestions", header, adapter))
                    onDone(perception)
                    // Leaves only the let block, so acceptVideoItem below still runs; it acts only
                    // for a VideoItemDetailsFragment.
                    return@let
                }
                onDone(perception)
            }
        }
        acceptVideoItem()
    }

    private fun acceptVideoItem() {
        val ts = this.timestamp
        with(fragment.get() as? VideoItemDetailsFragment) {
            if (this != null && this.timestamp == ts) {
                if (perception == "hHb2SovsQdWSRyJ6MD23Dw") {
                    onDone.invoke(perception)
                    // Returns from acceptVideoItem itself, since with is inline.
                    return
                }
                mSelectedMovie.selected("hd1OgVEIT4mm4H-8dbx_mw", perception)
                mSelectedMovie.mem?.perception(perception)

                val listRowAdapter = ArrayObjectAdapter(TagPresenter())

                if (questions.isSet()) {
                    val node = questions.obj() as JsonNode
                    val time = node.path("time").asText()
                    whenItWas = node.path("when").asText(null)
                    // weak reference so the row's listeners do not keep the fragment alive
                    val rf by this.weak()
                    for (askNode in node.path("ask")) {
                        val mem = Mem(askNode)
                        val listener = View.OnClickListener {
                            with(rf as VideoItemDetailsFragment?)
                            {
                                this?.clickAnswer(mem, time)
                            }
                            // context here is the fragment's, through the with receiver.
                            Toast.makeText(context, mem.label(), Toast.LENGTH_SHORT).show()
                        }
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

                onDone.invoke(perception)
            }
        }
    }
}
