/*
 * Card list that keeps only accepted items and optionally sorts them; its companion builds the
 * list_with_details request.
 */
package obmevio.omega.pages.wish

import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function

open class WishesListFragment: CardsFragment() {

    companion object {

        const val TAG = "WishesList"

        /**
         * Builds one instance filter per class and type pair, classes in the outer loop; for
         * example, 2 classes and 3 types give 6 filters.
         */
        fun query(classes: List<String>, types: List<String>): ObjectNode {
            val filters = arrayOfNulls<Function>(classes.size * types.size)
            var index = 0
            for (c in classes) {
                for (t in types)
                    filters[index++] = Function.call("instance").p("ids", c, t)
            }
            return Function.async("list_with_details")
                .p("subject", "B-8gy0GWQDWpg4uzf09K0w")
                .p("direction", *filters).p("descending", true)
                .json()
        }
    }

    override fun postProcessing(pool: Map<String, Mem>, list: MutableList<Mem>): List<Mem> {
        return list.filter(this::isAccepted).let {
            val comparator = comparator() ?: return@let it
            return@let it.sortedWith(comparator) ?: it
        }
    }

    /**
     * Accepts everything when there is no view model or its view type differs from the given
     * value; otherwise the item must have a string under the given key.
     */
    protected open fun isAccepted(mem: Mem?) = viewModel().run {
        this == null || "CRl_ogmiS5mwNG7FqU1rdQ" != viewType() || mem?.string("2EQcwQHmQMWWr1ApR-UhoA") != null
    }

    /**
     * Subclasses return a comparator to sort the accepted items; null keeps the filtered order.
     */
    protected open fun comparator(): java.util.Comparator<Mem>? = null

    override fun foldConner() = false
}
