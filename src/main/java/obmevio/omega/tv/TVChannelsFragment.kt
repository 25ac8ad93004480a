/*
 * Shows a four-column grid of channel cards loaded by the async list_index function and handles
 * clicks on them. Cards use a ChannelPresenter given CardPresenter.LABEL for the label and
 * CardPresenter.NULL for the content. Clicking a Mem plays it through Videos.playYT with one of
 * its string fields, while a string item either opens BrowseErrorActivity or shows as a toast.
 */
package obmevio.omega.tv

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.tv.presenter.ChannelPresenter
import obmevio.omega.tv.utils.Videos

open class TVChannelsFragment : MyFragment() {
    override fun label(): Function2<Mem, Context, String> {
        return CardPresenter.LABEL
    }

    override fun content(): Function2<Mem, Context, String> {
        return CardPresenter.NULL
    }

    override fun presenter(): ChannelPresenter {
        return ChannelPresenter(label(), content())
    }

    /**
     * Grid of 3 columns, second argument false; setNumberOfColumns(4) is applied to the same presenter.
     */
    override fun layoutPresenter(): VerticalGridPresenter {
        // setNumberOfColumns(4) sets the grid to four columns; in leanback the two constructor
        // arguments are the focus zoom factor and whether a focus dimmer is used.
        return VerticalGridPresenter(3, false).apply {
            setNumberOfColumns(4)
        }
    }

    /**
     * The prefix parameter also receives Person.country(), so the requested list depends on that
     * value.
     */
    override fun createFunction(): Function {
        return Function.async("list_index")
                .p("index", "b3UiQbngRxWlCW7BwhQWjA")
                .p("prefix", "Kq8jKCf8QJSOtV8PSfPhFQ", Person.country())
                .p("filters", "cRuIY1DQQaaD1AHHmJ3jpA")
    }

    /**
     * The last key here is the same field that onItemClicked passes to Videos.playYT.
     */
    override fun details() = arrayOf("hd1OgVEIT4mm4H-8dbx_mw", "SeBoOFVlTXWzqIWlwlJWpQ",
            "J_idf4PaR7WBF8v-z2zaxA", "MM8Sa33VQiSeRvonELywTQ", "6ZihyIJQQ02C_lbKklrVSw",
            "Kb3M3lQPTYmeaH2G8nRofg")

    /**
     * Does nothing when the fragment has no activity, and ignores item types other than Mem and
     * String.
     */
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        activity?.also { activity ->
            when (item) {
                is Mem -> Videos.playYT(activity, item.string("Kb3M3lQPTYmeaH2G8nRofg"), "stream")
                is String -> if (item.contains("Error Fragment")) {
                    val intent = Intent(activity, BrowseErrorActivity::class.java)
                    activity.startActivity(intent)
                } else {
                    Toast.makeText(activity, item, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
