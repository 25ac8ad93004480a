/*
 * Turns a map of subgroup name to videos into ListRows, one per entry, each headed by its key and
 * built in the map's iteration order.
 */
package obmevio.omega.tv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.tv.presenter.VideoPresenter
import obmevio.omega.utils.WeakRef

internal class VideoListRowsConsumer(
    private val map: Map<String, List<Mem>>,
    private val ref: WeakRef<VideoItemDetailsFragment>
) : Consumer<Any?> {
    override fun accept(t: Any?) {
        // one list row per sub-group
        if (map.isEmpty()) {
            return
        }
        for ((subgroup, videos) in map) {
            val listRowAdapter = ArrayObjectAdapter(
                VideoPresenter(
                    CardPresenter.LABEL
                )
            )
            // Inserting at size() on a fresh adapter places the videos in list order.
            listRowAdapter.addAll(listRowAdapter.size(), videos)
            listRowAdapter.let {
                val header = HeaderItem(0, subgroup)
                // The fragment is weakly held; if it has been collected, the row is built but then
                // dropped.
                ref.get()
                    ?.mAdapter?.add(ListRow(header, it))
            }
        }
    }
}
