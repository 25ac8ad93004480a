package obmevio.omega.tv

import obmevio.omega.Json
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person

/**
 * Configures a StreamFragment to request a descending list_stream for the current Person's id,
 * filtered by four fixed values under one key. defaultWhen supplies a fixed default.
 */
class WishesFragment : StreamFragment() {
    override fun defaultWhen() = "vovxcusIQ1GFitk2RetgbA"
    override fun createFunction(): Function {
        val filter = Json.objectNode()
        val label =  filter.putArray("hd1OgVEIT4mm4H-8dbx_mw")
        // The set keeps each value once, and the array receives them in the set's insertion order.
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
