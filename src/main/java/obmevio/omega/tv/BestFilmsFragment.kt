/*
 * Configures a MyFragment to load its cards from an async query-index function with fixed type,
 * prefix, date-range and descending parameters, the prefix also taking Person.country(); cards are
 * labelled with CardPresenter.YEAR.
 */
package obmevio.omega.tv

import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.CardPresenter

class BestFilmsFragment : MyFragment() {
    override fun label() = CardPresenter.YEAR

    override fun createFunction() = Function.async("query-index")
            .p("type", "M7Be2v0KT9Ke8MNIOHJMFw")
            .p("prefix", "GRtou1sGQr-n88G1RkVxRQ", Person.country())
            .p("from_date", "AAAAAAAAAAAAAAAAAAAAAA")
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)
}
