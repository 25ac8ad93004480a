package obmevio.omega.tv

import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import com.fasterxml.jackson.databind.JsonNode
import kotlin.reflect.KProperty
import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.ColoredItem
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.tv.presenter.TagPresenter
import obmevio.omega.utils.WeakRef

private
class LoadPerceptionsConsumer(
    private val fragment: VideoItemDetailsFragment, private val ref: WeakRef,
    private val refMetadata: KProperty<*>, private val selectedMem: Mem
) : Consumer<JsonNode> {
    /**
     * Builds the perception row: lock button, mapped perceptions, then reset button.
     */
    override fun accept(node: JsonNode?) {
        // A null, non-array or empty reply leaves the row and stored perceptions unchanged.
        if (node == null || !node!!.isArray  || node.size() == 0) {
            return
        }
        (ref.getValue(null, refMetadata) as VideoItemDetailsFragment?)?.mPerceptions = node
        val perception = selectedMem.perception()

        val listRowAdapter = ArrayObjectAdapter(TagPresenter())

        // The icon starts open and unselected; locked() below sets the real state.
        val lockBtn = TagIconItem(R.drawable.ic_lock_open_24dp, R.color.unselected)
        lockBtn.setListener(View.OnClickListener {
            with(ref.getValue(null, refMetadata) as VideoItemDetailsFragment?)
            {
                this?.clickLock(selectedMem.id(), lockBtn)
            }
        })

        with(fragment)
        {
            // Lock state comes from a boolean field of the mem and is false when absent.
            locked(
                lockBtn,
                selectedMem.json().path("VrreqOcnSS-QXy2GSybVuQ").asBoolean(false)
            )
        }

        listRowAdapter.add(lockBtn)

        // The loop variable hides the outer node, which is still used after the loop.
        for (node in node as Iterable<JsonNode>) {
            val mem = Mem.of(node)
            val perceptionId = mem.id()
            // only perceptions known to the mapping get a button
            val mapped = VideoItemDetailsFragment.MAPPING[perceptionId]
            // Perceptions without a MAPPING entry get no button.
            if (mapped != null) {
                val listener = View.OnClickListener {
                    with(ref.getValue(null, refMetadata) as VideoItemDetailsFragment?)
                    {
                        // onDone calls the strongly held fragment, not the weak one.
                        this?.clickPerception(selectedMem.id(), perceptionId,
                            onDone = {
                                fragment.setupPerceptionActions()
                            })
                    }
                }
                // Highlights the perception the selected mem already has.
                val color = if (perceptionId == perception) R.color.selected
                else R.color.unselected
                listRowAdapter.add(
                    ColoredItem(mem, color, listener)
                )
            }
        }

        // The reset button also gets the lock button so trash can unlock it.
        val resetBtn = TagIconItem(R.drawable.ic_delete_forever_24dp, R.color.unselected)
        resetBtn.setListener(View.OnClickListener {
            with(ref.getValue(null, refMetadata) as VideoItemDetailsFragment?)
            {
                this?.clickTrash(selectedMem.id(), lockBtn, resetBtn)
            }
        })
        listRowAdapter.add(resetBtn)

        val headerItem = HeaderItem(0, "")
        fragment.mSelectedMovie.put(
            "hd1OgVEIT4mm4H-8dbx_mw",
            MyListRow("hd1OgVEIT4mm4H-8dbx_mw", headerItem, listRowAdapter)
        )

        // ACTIONS
        fragment.setupPerceptionActions(node)

        // Redraws the details row after the row and actions change.
        refresh(fragment.mAdapter, fragment.detailsRow)
    }
}
