/*
 * When signaled, turns the prepared list of mems into a card row showing year and rating, and
 * appends it to the fragment's mAdapter under the "similar" header. An empty list adds no row at
 * all. The list must already be filled when accept runs, because the argument itself is ignored.
 */
package obmevio.omega.tv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.CardPresenter
import java.util.ArrayList

internal class RelatedMoviesRowConsumer(
    private val fragment: VideoItemDetailsFragment,
    private val list: ArrayList<Mem>
) : Consumer<Void?> {
    override fun accept(t: Void?) {
        val listRowAdapter =
            ArrayObjectAdapter(
                CardPresenter(
                    CardPresenter.YEAR,
                    CardPresenter.RATING
                )
            )
        fragment.apply {
            if (list.isNotEmpty()) {
                // The adapter is new, so inserting at size() means inserting at index 0.
                listRowAdapter.addAll(
                    listRowAdapter.size(),
                    list
                )
                // Every row built here uses header id 0.
                val header =
                    HeaderItem(0, getString(R.string.similar))
                mAdapter
                    .add(ListRow(header, listRowAdapter))
            }
        }
    }
}
