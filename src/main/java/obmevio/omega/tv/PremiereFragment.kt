/*
 * Plugs a premiere query into MyFragment: cards use the premiere-date label, and "query-index" is
 * called with fixed type, date-range and filter ids, a prefix that pairs an id with
 * Person.country(), and descending order.
 */
package obmevio.omega.tv

import android.content.Context
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.CardPresenter

class PremiereFragment : MyFragment() {

    override fun label(): (Mem, Context) -> String = CardPresenter.FROM_NOW_PREMIERE_DATE

    override fun createFunction(): Function = Function
            .async("query-index")
            .p("type", "wpokcQiMQPG0C3JPiFTCQg")
            .p("prefix", "GRtou1sGQr-n88G1RkVxRQ", Person.country())
            .p("from_date", "XnwzYpFWSrayNrVdRwsB3g")
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)
            .p("filters", *arrayOf("kUm1OrjQQcmHTIeKwRBYnQ"))
}
