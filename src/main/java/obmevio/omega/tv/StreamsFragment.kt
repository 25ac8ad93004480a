/*
 * Shows a three-column grid of video cards fed by an asynchronous index-stream request, and opens
 * details or an error screen on click. createFunction builds the request from clazz(), filters()
 * and the person's language and content providers. clazz() throws unless a subclass overrides it,
 * so subclasses must supply it before any request is built.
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
import obmevio.omega.tv.presenter.VideoPresenter

open class StreamsFragment : MyFragment() {

    override fun label(): (Mem, Context) -> String = CardPresenter.LABEL
    override fun content(): (Mem, Context) -> String = CardPresenter.FROM_NOW
    override fun presenter(): Presenter = VideoPresenter(label(), content())
    override fun layoutPresenter() = VerticalGridPresenter(3, false).also {
        it.numberOfColumns = 3
    }

    override fun clazz(): String {
        throw RuntimeException("define it")
    }

    /**
     * Null by default and passed unchanged as the filters parameter.
     */
    open fun filters(): List<String>? = null

    /**
     * Built on each call, so clazz() and filters() are evaluated every time a request is created.
     */
    override fun createFunction(): Function = Function.async("index-stream")
            .p("index_id", "A9kst1KHT2iVPt-0DKHwuw")

            .p("prefix", clazz(), Person.language())
            .p("from_date", "ZZVWQvsPT9apm5EV-ZMPiw")
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)

            .p("content-providers", Person.contentProviders())
            .p("filters", filters())

    override fun details() = arrayOf("hd1OgVEIT4mm4H-8dbx_mw", "SeBoOFVlTXWzqIWlwlJWpQ", "aRCfIBjVTvGU8MqqKbSshw", "TluxwFsoTJ-4qHTm3K2yBA", "6ZihyIJQQ02C_lbKklrVSw", "wpokcQiMQPG0C3JPiFTCQg", "mw93ObbCQ82AjKRN-q_GMw", "T_FTBnA-SZmaMfO7kTxVAQ", "uML2K8s1R5K5TTZswelsXQ", "dMprQmSRSQ2ezUuEW378vA")

    override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder, item: Any,
            rowViewHolder: RowPresenter.ViewHolder?, row: Row?
    ) {
        // Without an attached activity the click is dropped; items that are neither Mem nor String
        // are ignored.
        activity?.also { activity ->
            when (item) {
                is Mem -> {
                    VideoItemDetailsActivity.start(activity, item)
                }
                is String -> {
                    if (item.contains("Error Fragment")) {
                        val intent = Intent(activity, BrowseErrorActivity::class.java)
                        activity.startActivity(intent)
                    } else {
                        Toast.makeText(activity, item, Toast.LENGTH_SHORT).show()
                    }
                }
                else -> {}
            }
        }
    }
}
