/*
 * Builds the perception row once the perceptions list arrives: a lock icon, one colored button for
 * each perception that the fragment's MAPPING knows, and a trash icon. The row is stored under a
 * fixed key in mSelectedMovie. It then sets up the perception actions from the list and refreshes
 * the details row. The owner decides the path: a VideoDetailsFragment is handled in accept, and
 * any other owner goes to acceptVideoItem, which treats it as a VideoItemDetailsFragment. Click
 * listeners reach the fragment through the weak reference and call clickLock, clickPerception or
 * clickTrash.
 */
package obmevio.omega.tv

import android.view.View

import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter

import com.fasterxml.jackson.databind.JsonNode

import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.ColoredItem
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.tv.presenter.TagPresenter
import obmevio.omega.utils.WeakRef

internal class LoadPerceptionsConsumer(
    private val owner: DetailsSupportFragment,
    private val fragment: WeakRef<*>,
    private val item: Mem
) : Consumer<JsonNode> {

    override fun accept(t: JsonNode?) {
        // The elvis return hands every owner that is not a VideoDetailsFragment to acceptVideoItem
        // and ends accept.
        val owner = this.owner as? VideoDetailsFragment ?: return acceptVideoItem(t)
        // Null, non-array or empty input changes nothing, so a missing inside field from
        // LoadPerceptionsSelector leaves the view as it was.
        if ((t != null) && (t.isArray) && (t.size() != 0)) {
            (fragment.get() as? VideoDetailsFragment)?.let { videoDetailsFragment ->
                videoDetailsFragment.mPerceptions = t
            }
            val usersPerception = item.perception()
            val presenter: Presenter = TagPresenter()
            val adapter = ArrayObjectAdapter(presenter)
            val lock = TagIconItem(R.drawable.ic_lock_open_24dp, R.color.unselected)
            lock.listener = View.OnClickListener {
                (fragment.get() as? VideoDetailsFragment)?.clickLock(item.id(), lock)
            }
            // The initial lock state comes from a boolean field of the item's json and is false
            // when that field is absent.
            owner.locked(lock, item.json().path("VrreqOcnSS-QXy2GSybVuQ").asBoolean(false))
            adapter.add(lock)
            // Example: for perceptions A, B and C, where MAPPING has only A and C and the user's
            // perception is C, the row becomes lock, A unselected, C selected, trash.
            for (node in t) {
                val perception = Mem.of(node)
                val perceptionId = perception.id()
                val res = VideoDetailsFragment.MAPPING[perceptionId]
                if (res != null) {
                    val listener = View.OnClickListener {
                        (fragment.get() as? VideoDetailsFragment)?.clickPerception(item.id(), perceptionId) {
                            owner.setupPerceptionActions()
                        }
                    }
                    adapter.add(
                        ColoredItem(perception,
                            if (perceptionId == usersPerception) R.color.selected else R.color.unselected,
                            listener))
                }
            }
            val unlock = TagIconItem(R.drawable.ic_delete_forever_24dp, R.color.unselected)
            // The trash click also receives the lock item, so ClickTrashConsumer can unlock it.
            unlock.listener = View.OnClickListener {
                (fragment.get() as? VideoDetailsFragment)?.clickTrash(item.id(), lock, unlock)
            }
            adapter.add(unlock)
            val header = HeaderItem(0, "")
            owner.mSelectedMovie.put("hd1OgVEIT4mm4H-8dbx_mw", MyListRow("hd1OgVEIT4mm4H-8dbx_mw", header, adapter))
            owner.setupPerceptionActions(t)
            refresh(owner.mAdapter, owner.detailsRow)
        }
    }

    private fun acceptVideoItem(node: JsonNode?) {
        // An owner of any other type throws ClassCastException here.
        val fragment = this.owner as VideoItemDetailsFragment
        val selectedMem = this.item
        if (node == null || !node!!.isArray  || node.size() == 0) {
            return
        }
        (this.fragment.get() as? VideoItemDetailsFragment)?.mPerceptions = node
        val perception = selectedMem.perception()

        val listRowAdapter = ArrayObjectAdapter(TagPresenter())

        val lockBtn = TagIconItem(R.drawable.ic_lock_open_24dp, R.color.unselected)
        lockBtn.listener = View.OnClickListener {
            with(this.fragment.get() as VideoItemDetailsFragment?)
            {
                this?.clickLock(selectedMem.id(), lockBtn)
            }
        }

        // with(fragment) uses the local owner cast, not the weak reference field.
        with(fragment)
        {
            locked(
                lockBtn,
                selectedMem.json().path("VrreqOcnSS-QXy2GSybVuQ").asBoolean(false)
            )
        }

        listRowAdapter.add(lockBtn)

        // The loop variable shadows the array parameter; inside the loop, node is one element.
        for (node in node) {
            val mem = Mem.of(node)
            val perceptionId = mem.id()
            // only perceptions known to the mapping get a button
            val mapped = VideoItemDetailsFragment.MAPPING[perceptionId]
            if (mapped != null) {
                val listener = View.OnClickListener {
                    with(this.fragment.get() as VideoItemDetailsFragment?)
                    {
                        this?.clickPerception(selectedMem.id(), perceptionId,
                            cb = {
                                fragment.setupPerceptionActions()
                            })
                    }
                }
                val color = if (perceptionId == perception) R.color.selected
                else R.color.unselected
                listRowAdapter.add(
                    ColoredItem(mem, color, listener)
                )
            }
        }

        val resetBtn = TagIconItem(R.drawable.ic_delete_forever_24dp, R.color.unselected)
        resetBtn.listener = View.OnClickListener {
            with(this.fragment.get() as VideoItemDetailsFragment?)
            {
                this?.clickTrash(selectedMem.id(), lockBtn, resetBtn)
            }
        }
        listRowAdapter.add(resetBtn)

        val headerItem = HeaderItem(0, "")
        fragment.mSelectedMovie.put(
            "hd1OgVEIT4mm4H-8dbx_mw",
            MyListRow("hd1OgVEIT4mm4H-8dbx_mw", headerItem, listRowAdapter)
        )

        // ACTIONS
        fragment.setupPerceptionActions(node)

        refresh(fragment.mAdapter, fragment.detailsRow)
    }
}
