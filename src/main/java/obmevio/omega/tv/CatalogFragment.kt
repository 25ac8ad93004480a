/*
 * Shows a paged grid of cards, five per row, filled from the async "catalog" function, and each
 * subclass chooses the subject through next(). loadRows installs the grid presenter and a
 * PaginationAdapter. The adapter's loadingProcedure sends one request per page, starting at
 * adapter.from. Each reply's items are filtered into Mem cards and appended once the reply
 * completes, while one marker item moves adapter.from on for the next page.
 */
package obmevio.omega.tv

import android.content.Context
import android.util.Log
import androidx.leanback.widget.SinglePresenterSelector
import androidx.leanback.widget.VerticalGridPresenter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.tv.presenter.CardPresenter
import obmevio.omega.tv.widget.PaginationAdapter
import obmevio.omega.utils.weak
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

abstract class CatalogFragment(
) : MyFragment() {

    /**
     * loadRows adds the details and from parameters to this base request on each page.
     */
    override fun createFunction() = Function.async("catalog")
        .p("house", clazz())
        .p("subject", next())

    override fun loadRows(transition: Boolean) {
        var presenter = VerticalGridPresenter(3, false)
        presenter.setNumberOfColumns(5)
        setGridPresenter(presenter)

        val adapter = PaginationAdapter(SinglePresenterSelector(CardPresenter(label(), content(), isLabelOnly())))
        mRowsAdapter = adapter
        // The transition is prepared before the adapter is set and started only after a page
        // arrives, so the grid animates in with its data.
        if (transition) prepareEntranceTransition()
        setAdapter(adapter)

        val ref: CatalogFragment? by weak(this)
        adapter.loadingProcedure = {
            val children = HashMap<String, Mem>(500)
            val next = ArrayList<Mem>(500)

            this.createFunction().p("details", *Mem.details())
                .p("from", adapter.from)
                .http(this,
                    object : Processor<JsonNode, Void?> {
                        override fun process(item: JsonNode): Void? {
                            val mem = Mem.json(item)
                            if (item.has("p")) {
                                children.put(mem.id(), mem)
                            }

                            // The item with this fixed id is not a card. While ref is non-null,
                            // its till text (empty if missing) becomes adapter.from, where the
                            // next page request starts.
                            if ("VU60gBKwSPWa14xQXZM96A" == mem.id()) {
                                if (ref != null) {
                                    adapter.from = item.path("till").asText("")
                                }
                            } else if (item.path("isItem").asBoolean(false)) {
                                try {
                                    // The casts throw on JSON that is not an object; the catch
                                    // logs the error and drops only that item, so the rest of the
                                    // page still loads.
                                    var node = item as ObjectNode

                                    if ("iF5fJM-DTFiF-MxMYvSfaA" != item.path("next").asText("") && mem.label() != "1") {
                                        // use the nested node, carrying the extra field over
                                        if (item.has("aRCfIBjVTvGU8MqqKbSshw")) {
                                            node = item.get("aRCfIBjVTvGU8MqqKbSshw") as ObjectNode
                                            if (item.has("J_idf4PaR7WBF8v-z2zaxA")) {
                                                node.put("J_idf4PaR7WBF8v-z2zaxA", item.get("J_idf4PaR7WBF8v-z2zaxA"))
                                            }
                                        }

                                        next.add(Mem(node))
                                    }
                                } catch (ex: Exception) {
                                    Log.e("Catalog", "" + ex.message, ex)
                                }
                            }

                            return null
                        }
                    },
                    object : Consumer<Void?> {
                        override fun accept(v: Void?) {
                            // Appends at the current end, so cards from earlier pages stay where
                            // they are.
                            adapter.addAll(adapter.size(), next)

                            if (transition) this@CatalogFragment.startEntranceTransition()
                            adapter.onLoaded()
                        }
                    },
                    object : Consumer<IOException> {
                        override fun accept(t: IOException?) {
                            adapter.onError(t!!)
                        }
                    }
                )
        }
        adapter.doLoad()
    }

    override fun label(): (Mem, Context) -> String {
        return CardPresenter.LABEL
    }

    override fun content(): (Mem, Context) -> String {
        return CardPresenter.NULL
    }

    open fun isLabelOnly(): Boolean {
        return false
    }

    /**
     * Supplies the subject parameter of the catalog request.
     */
    abstract fun next(): String
}
