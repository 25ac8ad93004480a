/*
 * Fills a five-column grid from a streamed oracle request whose context is clazz(). Each JSON node
 * is handled in arrival order. Nodes flagged "p" go into a pool keyed by id. Nodes with "isBest"
 * resolve their two reference sets against that pool into flagged copies appended to roots. A node
 * with a specific id replaces roots with up to 100 shuffled picks sorted newest year first. When
 * the request completes, roots are inserted at the top of the adapter and any pending entrance
 * transition is started.
 */
package obmevio.omega.tv

import android.content.Context
import android.util.Log
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.SinglePresenterSelector
import androidx.leanback.widget.VerticalGridPresenter
import com.fasterxml.jackson.databind.JsonNode
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.weak

open class OracleFragment : MyFragment() {

    override fun label(): (Mem, Context) -> String {
        return CardPresenter.YEAR
    }

    override fun content(): (Mem, Context) -> String {
        return CardPresenter.RATING
    }

    override fun createFunction(): Function {
        return Function.async("oracle")
            .p("context", clazz())
    }

    override fun loadRows(transition: Boolean) {
        // Initiate a grid presenter to show the result
        val presenter = VerticalGridPresenter(3, false)
        // The constructor's column count is overridden here, so the grid shows 5 columns.
        presenter.setNumberOfColumns(5)
        setGridPresenter(presenter)

        val adapter = ArrayObjectAdapter(SinglePresenterSelector(CardPresenter(label(), content())))
        if (transition) {
            // start pending transition
            prepareEntranceTransition()
        }
        setAdapter(adapter)

        // Pool to keep mapping between item references and actual
        val pool = HashMap<String, Mem>(500)
        // The list with shuffled items which become root items
        val roots = ArrayList<Mem>(500)

        // The processing steps read the fragment through ref and yield null instead of working
        // once it is gone.
        val ref by weak()

        createFunction()
            .p("details", *Mem.details())
            .http(
                this,
                object : Processor<JsonNode, Any?> {
                    override fun process(json: JsonNode): Any? {
                        val mem = Mem.json(json)

                        if (json.has("p")) {
                            // Only nodes carrying "p" become resolvable; an isBest set referring
                            // to an id not pooled yet finds nothing and that reference is skipped.
                            pool[mem.id()] = mem
                        }

                        return if ("VU60gBKwSPWa14xQXZM96A" == mem.id()) {
                            val fragment = ref
                            if (fragment != null) {
                                // executing the post processing
                                val post = fragment.requestPostProcessing(roots)
                                roots.clear()
                                roots.addAll(post)
                            } else {
                                null
                            }
                        } else if (json.has("baseOn"))
                        {
                            if (ref != null) Unit else null
                        }
                        else if (json.has("isBest")) {
                            val fragment = ref
                            if (fragment != null) {
                                val isBest = json.path("isBest").asBoolean(false)
                                fragment.processSet(pool, json.path("hrMMsqCxT4qJUx4amNjb6g"), isBest, roots)
                                fragment.processSet(pool, json.path("M4Vto_MDTFiVy89eDvbIew"), isBest, roots)
                            } else {
                                null
                            }
                        } else {
                            Unit
                        }
                    }
                },
                object : Consumer<Any?> {
                    override fun accept(ignored: Any?) {
                        // roots may be empty, for example when the fragment was gone, in which
                        // case nothing is added before the transition starts.
                        adapter.addAll(0, roots)

                        if (transition) {
                            // run already processed transition
                            startEntranceTransition()
                        }
                    }
                },
                object : Consumer<IOException> {
                    override fun accept(exception: IOException) {
                        Log.e("GroupsFragment", "" + exception.message, exception)
                    }
                }
            )
    }

    @Suppress("SameParameterValue")
    private fun processSet(pool: MutableMap<String, Mem>, set: JsonNode, isBest: Boolean, roots: MutableList<Mem>) {
        // References are looked up by their "ref" text; a missing ref becomes "" and unknown ids
        // are ignored.
        set.forEach { item ->
            val root = pool[item.path("ref").asText("")]
            if (root != null) {
                // A copy is flagged so the pooled original stays unchanged; the same pooled item
                // can appear more than once if both sets reference it.
                val copy = Mem.copy(root.json())
                copy.json().put("isBest", isBest)
                roots.add(copy)
            }
        }
    }

    private fun requestPostProcessing(collected: ArrayList<Mem>): List<Mem> {
        // Shuffles the caller's list in place before truncating, so which items survive is random;
        // with 250 collected, 100 random ones remain, and with 40 all remain.
        Collections.shuffle(collected)
        var count = Math.min(100, collected.size)
        // take the sub list from the shuffled collected
        val roots = collected.subList(0, count)
        // make temporal list to recreate sorting inside
        val sorted = ArrayList(roots)
        Collections.sort(sorted, SORT_BY_YEAR)
        return sorted
    }

    companion object {

        /**
         * Compares rhs against lhs, so later years sort first: 2020 comes before 2015. The sort is
         * stable, so items with equal years keep their shuffled order.
         */
        internal var SORT_BY_YEAR: Comparator<Mem> = Comparator { lhs, rhs ->
            val y0 = Helpers.yearAsInt(rhs)
            val y1 = Helpers.yearAsInt(lhs)
            if (y0 < y1) -1 else if (y0 == y1) 0 else 1
        }
    }
}
