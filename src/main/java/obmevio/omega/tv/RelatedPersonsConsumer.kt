/*
 * Builds person rows once related persons are loaded, visiting ids in craftOrder and skipping any
 * id with no list or an empty one. One fixed id becomes a card row of up to ten persons added to
 * the fragment's main adapter. Any other id with one to four members becomes a tag row stored on
 * the selected movie through put. Each row title comes from the pool entry for the id. After all
 * ids, the details row is redrawn and processVideos runs, so videos follow the person rows.
 */
package obmevio.omega.tv

import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.tv.presenter.MemItem
import obmevio.omega.tv.presenter.TagPresenter
import obmevio.omega.utils.WeakRef

class RelatedPersonsConsumer(
    private val fragment: VideoDetailsFragment,
    private val craftOrder: List<String>,
    private val map: HashMap<String, MutableList<Mem>>,
    private val ref: WeakRef<VideoDetailsFragment>,
    private val pool: HashMap<String, Mem>
) : Consumer<Void?> {
    override fun accept(t: Void?) {
        craftOrder.forEach { id ->
            run {
                map[id]?.let { mems: MutableList<Mem> ->
                    if (!mems.isEmpty()) {
                        if (id != "poSMIZNsTVyhHweKgQ02IQ") {
                            // Returns from the craftOrder lambda, so an id with five or more
                            // members gets no row and the loop moves to the next id.
                            if (mems.size > 4) return@forEach
                            val tags = ArrayObjectAdapter(TagPresenter())
                            mems.forEach { mem ->
                                tags.add(MemItem(mem,
                                    View.OnClickListener { _ ->
                                        ref.get()?.let {
                                            it.onClick(mem, id)
                                        }
                                    }))
                            }
                            // Stays empty when the pool has no entry for the id or its label is
                            // null.
                            var title: String = ""
                            pool[id]?.let {
                                // One member uses label, while two or more use pluralOrLabel.
                                val label = if (mems.size == 1) it.label() else it.pluralOrLabel()
                                if (label != null) title = label
                            }
                            var headerItem = HeaderItem(0, title)
                            fragment.mSelectedMovie.put(id, MyListRow(id, headerItem, tags))
                        } else {
                            // Caps the card row at ten, e.g. 14 persons show the first 10 in list
                            // order.
                            var listSize = Math.min(10, mems.size)
                            val listRowAdapter = ArrayObjectAdapter(
                                CardPresenter(
                                    CardPresenter.LABEL,
                                    CardPresenter.NULL,
                                    true
                                )
                            )
                            listRowAdapter.addAll(0, mems.subList(0, listSize))
                            var title: String = ""
                            pool[id]?.let {
                                val label = if (mems.size == 1) it.label() else it.pluralOrLabel()
                                if (label != null) title = label
                            }
                            var headerItem = HeaderItem(0, title)
                            fragment.mAdapter.add(MyListRow(id, headerItem, listRowAdapter))
                        }
                    }
                }
            }
        }

        // Finds the details row in the main adapter by equality and redraws only that position.
        fragment.mAdapter.refresh(fragment.detailsRow)
        fragment.processVideos()
    }
}
