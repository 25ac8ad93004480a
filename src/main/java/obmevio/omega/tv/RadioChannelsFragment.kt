/*
 * Reuses TVChannelsFragment and swaps in a "list_index" request whose index, country prefix and
 * filter give radio channels.
 */
package obmevio.omega.tv

import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person

class RadioChannelsFragment : TVChannelsFragment() {

    override fun createFunction(): Function = Function
            .async("list_index")
            .p("index", "b3UiQbngRxWlCW7BwhQWjA")
            .p("prefix", "Xh2S9l9UTbeBKd4U9B7MIg", Person.country())
            .p("filters", *arrayOf("cRuIY1DQQaaD1AHHmJ3jpA"))
}
