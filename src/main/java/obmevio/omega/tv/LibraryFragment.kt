/*
 * Supplies, through createFunction, an async list_stream request for the current person, filtered
 * by one array key holding four fixed values and sorted descending. Every call builds a fresh
 * filter object.
 */
package obmevio.omega.tv

import obmevio.omega.Json
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person

class LibraryFragment: StreamFragment() {
    override fun createFunction(): Function {
        val filter = Json.objectNode()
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
