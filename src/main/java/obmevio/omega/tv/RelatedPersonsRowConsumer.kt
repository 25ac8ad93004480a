/*
 * Turns per-craft lists of Mem entries into Leanback rows for a VideoItemDetailsFragment. It
 * visits craft ids in craftOrder's order, takes each id's entries from map and takes the row title
 * from the matching Mem in pool. The single hard-coded craft id becomes a card row appended
 * straight to the fragment's mAdapter. Every other craft becomes a tag row stored in the
 * fragment's mSelectedMovie under its id. After all crafts are handled, accept calls refresh once
 * on mAdapter and detailsRow.
 */
package obmevio.omega.tv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import kotlin.math.min
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.tv.presenter.MemItem
import obmevio.omega.tv.presenter.TagPresenter
import obmevio.omega.utils.WeakRef

class RelatedPersonsRowConsumer<T>(
    val fragment: VideoItemDetailsFragment,
    val craftOrder: List<String>,
    val map: HashMap<String, T>,
    val ref: WeakRef<VideoItemDetailsFragment>,
    val pool: HashMap<String, Mem>
) : Consumer<Void> {

    override fun accept(v: Void?) {
        val iterator = craftOrder.iterator()
        while (iterator.hasNext()) {
            val craftId = iterator.next()
            // A craft id with no list in map, or with an empty list, produces no row.
            val crafts = map[craftId] as List<*>?
            if (!crafts.isNullOrEmpty()) {
                if ("poSMIZNsTVyhHweKgQ02IQ" != craftId) {
                    // crafts with more than four entries get no tag row
                    if (crafts.size > 4) continue
                    val list = ArrayObjectAdapter(TagPresenter())
                    crafts.forEach { craft ->
                        (craft as Mem).let {
                            // Each click listener gets the person, this consumer, the craft id and
                            // the adapter that holds its item.
                            val clickListener = PersonClickListener(craft, this, craftId, list)
                            list.add(MemItem(craft, clickListener))
                        }
                    }
                    val definition = pool[craftId]
                    // One entry takes the definition's label and several take pluralOrLabel; with
                    // no definition in pool the header is blank.
                    val name = definition?.let { if (crafts.size == 1) it.label() else it.pluralOrLabel() } ?: ""
                    val row = MyListRow(craftId, HeaderItem(0, name), list)
                    fragment.mSelectedMovie.put(craftId, row)
                } else {
                    // At most ten cards are shown: 13 entries crop to indices 0..9, while 3
                    // entries stay 3.
                    val cropped = crafts.subList(0, min(10, crafts.size))
                    val list = ArrayObjectAdapter(CardPresenter(CardPresenter.LABEL, CardPresenter.NULL, true, false, false))
                    list.addAll(0, cropped)
                    val definition = pool[craftId]
                    val name = definition?.let { if (crafts.size == 1) it.label() else it.pluralOrLabel() } ?: ""
                    val row = MyListRow(craftId, HeaderItem(0, name), list)
                    fragment.mAdapter.add(row)
                }
            }
        }
        refresh(fragment.mAdapter, fragment.detailsRow)
    }
}
