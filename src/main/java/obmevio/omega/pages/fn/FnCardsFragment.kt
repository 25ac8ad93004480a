/*
 * Base class for the card pages FnActivity can show. Subclasses may replace the detail id list and
 * supply a query.
 */
package obmevio.omega.pages.fn

import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.infra.CardsFragment

abstract class FnCardsFragment : CardsFragment() {

    companion object {
        const val TAG = "FnCardsFragment"
    }

    /**
     * The default detail id list, which subclasses can override.
     */
    open fun details() = arrayOf(
        "hd1OgVEIT4mm4H-8dbx_mw",
        "SeBoOFVlTXWzqIWlwlJWpQ",
        "J_idf4PaR7WBF8v-z2zaxA",
        "wpokcQiMQPG0C3JPiFTCQg",
        "f5VR4LA4QGaBfMvLX4Bodw",
        "h8J4I1DeTc2RBZEc1J4jWg",
        "T_FTBnA-SZmaMfO7kTxVAQ",
        "TluxwFsoTJ-4qHTm3K2yBA",
        "6ZihyIJQQ02C_lbKklrVSw",
    )

    /**
     * Returns no query unless a subclass overrides it.
     */
    protected open fun query(): ObjectNode? = null

}
