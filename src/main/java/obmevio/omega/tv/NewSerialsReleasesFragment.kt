/*
 * Configures a MyFragment whose items come from an async query-index request, sorted descending
 * with two filters. Cards are labelled with CardPresenter.FROM_NOW, and their content is the
 * rating with the season number in front.
 */
package obmevio.omega.tv

import android.content.Context
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.tv.presenter.CardPresenter

class NewSerialsReleasesFragment : MyFragment() {

    override fun createFunction(): Function {
        return Function.async("query-index")
            .p("type", "wpokcQiMQPG0C3JPiFTCQg")
            .p("prefix", *arrayOf("RjutpCrFSYaYnPXBr-8afg"))
            .p("from_date", "ZZVWQvsPT9apm5EV-ZMPiw")
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)
            .p("filters", "6Wvm-65bQra9Mc9LKNgzwQ", "DxleGNiTT3Cp065FPtoIzA")
    }

    override fun label(): (Mem, Context) -> String {
        return CardPresenter.FROM_NOW
    }

    override fun content(): (Mem, Context) -> String {
        return { item: Mem, context: Context ->
            var content = CardPresenter.RATING(item, context)
            val seasonNumber = item.string("seasonNumber")
            // A missing or blank season number leaves the rating unchanged; a season of " 2 " with
            // rating text X gives "2 | X".
            if (!seasonNumber.isNullOrBlank()) {
                content = seasonNumber.trim() + " | " + content
            }
            content
        }
    }

    /**
     * Returns true unconditionally for this fragment.
     */
    override fun overwriteOnSerial(): Boolean {
        return true
    }
}
