/*
 * Shows recommendations in a two-column grid, labelled by recommendation date with rating as card
 * content. The "query-index" request is keyed by Person.language() and limited to
 * Person.contentProviders(). process() runs on each result with a pool of Mems keyed by id, and
 * puts the full user json into the recommendation in place of a bare user id.
 */
package obmevio.omega.tv

import android.content.Context
import androidx.leanback.widget.VerticalGridPresenter
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.HashMap
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.tv.presenter.CardPresenter

class RecommendedFragment : MyFragment() {

    override fun label(): (Mem, Context) -> String = CardPresenter.FROM_NOW_RECOMMENDED_DATE

    override fun content(): (Mem, Context) -> String = CardPresenter.RATING

    override fun presenter(): CardPresenter = CardPresenter(label(), content(), false, false, true)

    override fun layoutPresenter(): VerticalGridPresenter {
        // Rows use a grid of three, then set to two columns.
        val layout = VerticalGridPresenter(3, false)
        layout.setNumberOfColumns(2)
        return layout
    }

    override fun createFunction(): Function = Function
            .async("query-index")
            .p("type", "dMprQmSRSQ2ezUuEW378vA")
            .p("prefix", *arrayOf(Person.language()))
            .p("from_date", "ZZVWQvsPT9apm5EV-ZMPiw")
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)
            .p("content-providers", Person.contentProviders())


    override fun process(mem: Mem, pool: HashMap<String, Mem>): Mem {
        // asText(null) yields null when the nested "user" field is absent, so items without a user
        // are returned unchanged.
        val userId = mem.json().path("dMprQmSRSQ2ezUuEW378vA").path("user").asText(null)
        if (userId != null) {
            val recommendation = mem.json().path("dMprQmSRSQ2ezUuEW378vA") as ObjectNode
            val user = pool[userId]
            // Edits mem's own json in place; a user id not found in pool stays as a plain id.
            if (user != null) recommendation.replace("user", user.json())
        }
        return mem
    }

}
