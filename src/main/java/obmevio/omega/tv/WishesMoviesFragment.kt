package obmevio.omega.tv

import obmevio.omega.Json
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person

/**
 * Builds the same descending list_stream request as WishesFragment for the current Person's id.
 * Its filter also adds a second key that holds one fixed value, sent together with the four shared
 * values in one filterBy object.
 */
class WishesMoviesFragment : StreamFragment() {
    override fun defaultWhen() = "vovxcusIQ1GFitk2RetgbA"
    override fun createFunction(): Function {
        val filter = Json.objectNode()
        val mixed =  filter.putArray("6ZihyIJQQ02C_lbKklrVSw")
        mixed.add("GRtou1sGQr-n88G1RkVxRQ")
        val label =  filter.putArray("hd1OgVEIT4mm4H-8dbx_mw")
        setOf("nGyFh_IiQlqEGHtm_Z-88Q", "fWXaAzeYSUKsO1BAy9Vzlg",
            "YG2-M-QURmeybNoqjq0PBw", "hHb2SovsQdWSRyJ6MD23Dw").forEach{
            label.add(it)
        }
        return Function.async("list_stream")
                .p("subject", "qn8dWc4oTHSeIvTUzjweIg")
            .p("direction", Person.id())
            .p("filterBy", filter)
            .p("descending", true)
    }
}
