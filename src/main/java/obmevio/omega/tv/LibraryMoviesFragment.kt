/*
 * Builds the same list_stream request as the plain library grid, with one more filter key. An
 * array holding a single fixed value is put ahead of the shared four-value array, narrowing the
 * results.
 */
package obmevio.omega.tv

import obmevio.omega.Json
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person

class LibraryMoviesFragment: StreamFragment() {
    override fun createFunction(): Function {
        val filter = Json.objectNode()
        // This is the same value that MoviesStreamsFragment returns from clazz.
        filter.putArray("6ZihyIJQQ02C_lbKklrVSw")
                .add("GRtou1sGQr-n88G1RkVxRQ")
        val values = filter.putArray("hd1OgVEIT4mm4H-8dbx_mw")
        for (value in setOf("ZsHel_uxQJif4-kYZSOPtg", "vvJ-DtlPQQmqNAOpianc2g", "lbZqTtXhSYiczHmQvK_a1g", "iyALdKwoQ2-GimDhqCLhFA"))
            values.add(value)

        return Function.async("list_stream")
                .p("subject","qn8dWc4oTHSeIvTUzjweIg")
                .p("direction", Person.id())
                .p("filterBy", filter)
                .p("descending", true)
    }
}
