/*
 * Plugs a release query into MyFragment: cards use the release-date label, and "query-index" is
 * called with fixed type, date-range and filter ids, a country-based prefix and descending order.
 */
package obmevio.omega.tv

import android.content.Context
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.CardPresenter

class ReleasesFragment : MyFragment() {

    override fun label(): (Mem, Context) -> String = CardPresenter.FROM_NOW_RELEASE_DATE

    override fun createFunction(): Function = Function
            .async("query-index")
            .p("type", "f5VR4LA4QGaBfMvLX4Bodw")
            .p("prefix", "GRtou1sGQr-n88G1RkVxRQ", Person.country())
            .p("from_date", "ZZVWQvsPT9apm5EV-ZMPiw")
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)
            .p("filters", *arrayOf("J6D6PDg3QBivUVpe6rBTFw"))
}
