package obmevio.omega.tv

import android.view.View
import android.widget.Toast

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter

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

/**
 * Rebuilds the perception rows once a perception click succeeds, calling onDone for every
 * perception when the timestamp still matches.
 */
internal class ClickPerceptionConsumer(
    private val fragment: WeakRef<VideoDetailsFragment>,
    private val fragmentProperty: KProperty<*>,
    private val timestamp: Long,
    private val perception: String,
    private val onDone: (perception: String) -> Unit,
    private val questions: Holder
) : Consumer<Void> {

    override fun accept(t: Void?) {
        fragment.getValue(null, fragmentProperty)?.let { videoDetailsFragment ->
            if (videoDetailsFragment.timestamp == timestamp) {
                // For this one perception id, only onDone runs and no rows are touched.
                if ("hHb2SovsQdWSRyJ6MD23Dw" != perception) {
                    videoDetailsFragment.mSelectedMovie
                        .selected("hd1OgVEIT4mm4H-8dbx_mw", perception)
                    val obj = videoDetailsFragment.mSelectedMovie.getMem()
                    obj?.perception(perception)
                    val presenter: Presenter = TagPresenter()
                    val adapter = ArrayObjectAdapter(presenter as Presenter)
                    // With no stored questions the row is still put, but with an empty adapter.
                    if (questions.isSet) {
                        val questionsNode = questions.obj() as JsonNode
                        val time = questionsNode.path("time").asText()
                        // asText(null) yields null when "when" is missing, which leaves no answer
                        // marked as selected.
                        videoDetailsFragment.whenItWas = (questionsNode.path("when")
                            .asText(null))
                        // The click listener reads the fragment through this weak delegate, so a
                        // long-lived adapter does not pin it.
                        val strongFragment by videoDetailsFragment.weak()
                        for (node in questionsNode.path("ask")) {
                            val mem = Mem(node)
                            val listener = View.OnClickListener {
                                val videoDetailsFragment2 = strongFragment
                                videoDetailsFragment2?.clickAnswer(mem, time)
                                // The toast still uses the captured fragment's context, even when
                                // the weak reference has already been cleared.
                                Toast.makeText(videoDetailsFragment.context, mem.label(), Toast.LENGTH_SHORT).show()
                            }
                            adapter.add(
                                ColoredItem(mem,
                                    if (mem.id() == videoDetailsFragment.whenItWas) R.color.selected else R.color.unselected,
                                    listener))
                        }
                    }
                    val header = HeaderItem(0, "")
                    // Replaces any earlier "perceptionQuestions" row under the same key.
                    videoDetailsFragment.mSelectedMovie.put("perceptionQuestions", MyListRow("perceptionQuestions", header, adapter))
                    onDone(perception)
                    return@let
                }
                onDone(perception)
            }
        }
    }
}
