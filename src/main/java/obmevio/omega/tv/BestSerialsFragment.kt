/*
 * Loads cards from an async query-index call with the same type, date-range and descending
 * settings as BestFilmsFragment but a different country-qualified prefix, labels them with
 * CardPresenter.YEAR and overrides overwriteOnSerial() to return true.
 */
package obmevio.omega.tv

import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.CardPresenter

class BestSerialsFragment : MyFragment() {

    override fun label() = CardPresenter.YEAR

    override fun createFunction() = Function.async("query-index")
            .p("type", "M7Be2v0KT9Ke8MNIOHJMFw")
            .p("prefix", "aRCfIBjVTvGU8MqqKbSshw", Person.country())
            .p("from_date", "AAAAAAAAAAAAAAAAAAAAAA")
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)

    override fun overwriteOnSerial() = true
}
