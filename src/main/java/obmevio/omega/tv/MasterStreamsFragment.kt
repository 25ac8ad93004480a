/*
 * Shows index-stream results for one class as five-column cards. The request names a fixed index
 * and date range, and a prefix made from a fixed value, clazz() and the person's language. It also
 * passes the person's content providers and always asks for newest first. Subclasses change only
 * clazz(), and clicks open details directly.
 */
package obmevio.omega.tv

import android.content.Intent
import android.widget.Toast
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.CardPresenter

open class MasterStreamsFragment : StreamsFragment() {
    override fun presenter(): Presenter = CardPresenter(label(), content())
    override fun layoutPresenter(): VerticalGridPresenter {
        // Uses the large zoom on focus, and false turns off the focus dimmer.
        val rowPresenter = VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false)
        rowPresenter.setNumberOfColumns(5)
        return rowPresenter
    }

    override fun createFunction(): Function =
            Function.async("index-stream")
                    .p("index_id","A9kst1KHT2iVPt-0DKHwuw")
                    .p("prefix","BSDkMldxS4y0sdhfIybcLQ", clazz(), Person.language())
                    .p("from_date","ZZVWQvsPT9apm5EV-ZMPiw")
                    .p("till_date","0ofXwff9TGWSYe32PfV46Q")
                    .p("descending",true)
                    .p("content-providers",Person.contentProviders())

    override fun details() = arrayOf("hd1OgVEIT4mm4H-8dbx_mw", "SeBoOFVlTXWzqIWlwlJWpQ", "J_idf4PaR7WBF8v-z2zaxA","TluxwFsoTJ-4qHTm3K2yBA","6ZihyIJQQ02C_lbKklrVSw")

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        activity?.let {
            // Unlike MyFragment, an item with next gets no catalog screen and no shared image. A
            // String containing Error Fragment opens the error screen, and any other String is
            // shown as a toast.
            when (item) {
                is Mem -> VideoDetailsActivity.start(it, item)
                is String ->
                    if (item.contains("Error Fragment"))
                        it.startActivity(Intent(it, BrowseErrorActivity::class.java))
                    else
                        Toast.makeText(it, item, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
