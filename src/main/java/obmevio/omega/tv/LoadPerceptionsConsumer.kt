package obmevio.omega.tv

import android.view.View

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter

import com.fasterxml.jackson.databind.JsonNode

import kotlin.reflect.KProperty

import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.ColoredItem
import obmevio.omega.tv.presenter.TagIconItem
import obmevio.omega.tv.presenter.TagPresenter
import obmevio.omega.utils.WeakRef

internal class LoadPerceptionsConsumer(
    private val owner: VideoDetailsFragment,
    private val fragment: WeakRef<VideoDetailsFragment>,
    private val fragmentProperty: KProperty<*>,
    private val item: Mem
) : Consumer<JsonNode> {

    override fun accept(t: JsonNode?) {
        // Null, non-array or empty input leaves the UI unchanged and does not store mPerceptions.
        if ((t != null) && (t.isArray) && (t.size() != 0)) {
            fragment.getValue(null, fragmentProperty)?.let { videoDetailsFragment ->
                videoDetailsFragment.mPerceptions = t
            }
            val usersPerception = item.perception()
            val presenter: Presenter = TagPresenter()
            val adapter = ArrayObjectAdapter(presenter as Presenter)
            // The lock's initial state comes from the item's JSON and defaults to unlocked when
            // the field is absent.
            val lock = TagIconItem(R.drawable.ic_lock_open_24dp, R.color.unselected)
            lock.listener = View.OnClickListener {
                fragment.getValue(null, fragmentProperty)?.clickLock(item.id(), lock)
            }
            owner.locked(lock, item.json().path("VrreqOcnSS-QXy2GSybVuQ").asBoolean(false))
            adapter.add(lock)
            for (node in t) {
                val perception = Mem.of(node)
                val perceptionId = perception.id()
                val res = VideoDetailsFragment.MAPPING[perceptionId]
                // Perceptions with no MAPPING entry get no button.
                if (res != null) {
                    val resl = res.toLong()
                    val listener = View.OnClickListener {
                        fragment.getValue(null, fragmentProperty)?.clickPerception(item.id(), perceptionId) {
                            owner.setupPerceptionActions()
                        }
                    }
                    // The row order is lock first, then the mapped perceptions in response order,
                    // then trash last.
                    adapter.add(
                        ColoredItem(perception,
                            if (perceptionId == usersPerception) R.color.selected else R.color.unselected,
                            listener))
                }
            }
            val unlock = TagIconItem(R.drawable.ic_delete_forever_24dp, R.color.unselected)
            unlock.listener = View.OnClickListener {
                // Trash is given the lock item as well so it can reset that lock to unlocked.
                fragment.getValue(null, fragmentProperty)?.clickTrash(item.id(), lock, unlock)
            }
            adapter.add(unlock)
            val header = HeaderItem(0, "")
            owner.mSelectedMovie.put("hd1OgVEIT4mm4H-8dbx_mw", MyListRow("hd1OgVEIT4mm4H-8dbx_mw", header, adapter))
            owner.setupPerceptionActions(t)
            // Refreshes the details row so the newly put row becomes visible.
            refresh(owner.mAdapter, owner.detailsRow)
        }
    }
}
