/*
 * Loads TV stream items through an index-stream request scoped by clazz(), the user's language,
 * content providers and filters(), sorted descending. Each incoming item goes through addItem,
 * which keeps one item per program and drops items whose program isn't in the pool. Before a kept
 * item is handed to the parent, its label field is rewritten as "program label - item label". The
 * programs set persists across addItem calls, so that filtering spans everything the fragment
 * receives.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person

class NewsChannelStreamsFragment : TVStreamsFragment() {

    /**
     * Program ids already emitted; only add is called on it here, so it grows for the fragment's
     * life and nothing in this class clears it.
     */
    private val programs = HashSet<String>()

    override fun clazz(): String {
        return "1KYnozBqSBSvGBH5BbT87A"
    }

    override fun createFunction(): Function {
        return Function.async("index-stream")
            .p("index_id", "A9kst1KHT2iVPt-0DKHwuw")
            .p("prefix", clazz(), Person.language())
            .p("from_date", "dt23cNOzQ0mlTJ3Qz36nGw")
            .p("till_date", "0ofXwff9TGWSYe32PfV46Q")
            .p("descending", true)
            .p("content-providers", Person.contentProviders())
            .p("filters", filters())
    }

    override fun addItem(
        obj: ObjectNode,
        list: ArrayList<Mem>,
        pool: HashMap<String, Mem>) {

        // Items with no program reference, or with a program that isn't in the pool yet, never
        // reach super.addItem.
        val program = obj.path("_XvSIZ5TTWSJtpQ4s0qzSA").asText(null)
        if (program != null) {
            val programMem = pool[program]
            if (programMem != null) {
                // add returns false for an id already present, so only the first item seen for
                // each program is kept and later ones are discarded.
                if (programs.add(program))  {
                    if (programMem.haveLabel()) {
                        val timeLabel = Mem.of(obj).label()
                        // For example, program label "Evening News" and item label "19:00" give
                        // "Evening News - 19:00", written into the label field before the parent
                        // adds the item.
                        val label = "${programMem.label()} - $timeLabel"
                        obj.put("SeBoOFVlTXWzqIWlwlJWpQ", label)
                    }
                    super.addItem(obj, list, pool)
                }
            }
        }
    }

    /**
     * Includes the program reference field and the label field that addItem reads and overwrites.
     */
    override fun details(): Array<String> {
        return arrayOf(
            "hd1OgVEIT4mm4H-8dbx_mw",
            "SeBoOFVlTXWzqIWlwlJWpQ",
            "_XvSIZ5TTWSJtpQ4s0qzSA",
            "TluxwFsoTJ-4qHTm3K2yBA",
            "6ZihyIJQQ02C_lbKklrVSw",
            "wpokcQiMQPG0C3JPiFTCQg",
            "mw93ObbCQ82AjKRN-q_GMw",
            "T_FTBnA-SZmaMfO7kTxVAQ",
            "uML2K8s1R5K5TTZswelsXQ",
            "dMprQmSRSQ2ezUuEW378vA"
        )
    }
}
