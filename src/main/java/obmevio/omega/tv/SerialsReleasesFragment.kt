/*
 * Supplies the card text and data query for a MyFragment subclass of serial releases. The label
 * comes from CardPresenter.FROM_NOW, and the content puts the season number in front of the rating
 * text. overwriteOnSerial returns true, and createFunction builds an async "query-index" Function
 * with fixed parameters and descending order.
 */
package obmevio.omega.tv

import android.content.Context
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.tv.presenter.CardPresenter

class SerialsReleasesFragment : MyFragment() {

    override fun label(): (Mem, Context) -> String = CardPresenter.FROM_NOW

    override fun content(): (Mem, Context) -> String =
            { mem, it ->
                var con = CardPresenter.RATING(mem, it)
                mem.string("seasonNumber")?.let {
                    // A missing or blank seasonNumber leaves the rating text as it is; for example
                    // " 3 " with rating "8.1" gives "3 | 8.1".
                    if (it.isNotBlank()) {
                        con = "${it.trim()} | $con"
                    }
                }
                con
            }

    override fun overwriteOnSerial() = true

    override fun createFunction(): Function =
            Function.async("query-index")
                    .p("type", "wpokcQiMQPG0C3JPiFTCQg")
                    .p("prefix", *arrayOf("RjutpCrFSYaYnPXBr-8afg"))
                    .p("from_date", "ZZVWQvsPT9apm5EV-ZMPiw")
                    .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
                    .p("descending", true)
                    .p("filters", *arrayOf("VGhVo4UTTCKYC6N92u_kIQ"))
}
