/*
 * Shows catalog entries as cards and drives drill-down navigation through them. processItem keeps
 * only pool items flagged isItem, may swap each for its nested object, and adds the transformed
 * result to the list. onItemClick reads an item's textual "next" subject and either opens a new
 * CatalogActivity or asks the enclosing CatalogGroupsFragment to add and focus a new model,
 * depending on that parent's mFacade flag. onBind gives navigable items a large label and others a
 * centered one.
 */
package obmevio.omega.pages.catalog

import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.common.R
import obmevio.omega.fragments.ViewModelData
import obmevio.omega.infra.CardViewHolder
import obmevio.omega.infra.CardsFragment
import obmevio.omega.model.Mem

class CatalogCardsFragment : CardsFragment() {
    /**
     * The info line is the raw string field, or empty text by default; unlike BestFragment, no
     * year is derived.
     */
    override fun info(mem: Mem): String = mem.string("TluxwFsoTJ-4qHTm3K2yBA", "")

    override fun cardLayout(): Int {
        return if (isBig) R.layout.card_catalog_view else R.layout.card_catalog_view
    }

    /**
     * Drops items without isItem true and items whose next equals the excluded key; a missing next
     * reads as empty text, so such items are kept.
     */
    override fun processItem(pool: Map<String, Mem>, mem: Mem, list: MutableList<Mem>) {
        var itemNext = mem
        val json = itemNext.json()
        if (json.path("isItem").asBoolean(false)) {
            try {
                if ("iF5fJM-DTFiF-MxMYvSfaA" != json.path("next").asText("")) {
                    // Replace the item by its nested object, carrying over the extra field
                    itemNext = if (json.has("aRCfIBjVTvGU8MqqKbSshw")) {
                        // The cast throws when the nested value is not an object; the catch then
                        // logs the error and skips this item.
                        val nestedJson = json.get("aRCfIBjVTvGU8MqqKbSshw") as ObjectNode
                        if (json.has("J_idf4PaR7WBF8v-z2zaxA")) {
                            // Jackson's get returns the child node itself, so this put writes into
                            // the nested object held by the original item.
                            nestedJson.put("J_idf4PaR7WBF8v-z2zaxA", json.get("J_idf4PaR7WBF8v-z2zaxA"))
                        }
                        Mem(nestedJson)
                    } else {
                        itemNext
                    }
                    // transform runs on either the nested replacement or the original item.
                    list.add(transform(itemNext))
                }
            } catch (e: Exception) {
                // Errors are only logged; the method returns normally without adding the item.
                Log.e(TAG, "" + e.message, e)
            }

        }
    }

    /**
     * A non-facade parent CatalogGroupsFragment stacks the next level through addAndFocus inside
     * the current screen; a facade parent, or no such parent, opens a new CatalogActivity. Both
     * paths reuse the current screen id, class and view type and pass the item's pluralOrLabel as
     * the label.
     */
    override fun onItemClick(view: View, mem: Mem) {
        val viewModel = nViewModel.vmData()
        val next = mem.json()
                .path("next")
        // Only a textual next drills down; numbers, objects or a missing next go to the inherited
        // click handling.
        if (next.isTextual) {
            (parentFragment as? CatalogGroupsFragment)?.let {
                if (it.mFacade) {
                    activity?.let {
                        CatalogActivity.show(it, viewModel.screenId, viewModel.classId, viewModel.viewType(), next.asText(), mem.pluralOrLabel())
                    }
                } else {
                    it.addAndFocus(this, CatalogActivity.model(viewModel.screenId, viewModel.classId, viewModel.viewType(), next.asText(), mem.pluralOrLabel()))
                }
            } ?: let {
                activity?.let {
                    CatalogActivity.show(it, viewModel.screenId, viewModel.classId, viewModel.viewType(), next.asText(), mem.pluralOrLabel())
                }
            }
        } else {
            super.onItemClick(view, mem)
        }
    }

    /**
     * When the card has no labelView, nothing is changed.
     */
    override fun onBind(view: CardViewHolder, mem: Mem) {
        view.labelView?.let { txt ->
            if (mem.json().has("next")) {
                view.labelCenterView?.visibility = View.GONE
                txt.visibility = View.VISIBLE
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
                val facade = if (mem.json().has("next")) {
                    true
                } else if (mem.isClass("Kk_-My1oTga88aAfVPd2VQ") || mem.isClass("vJReHDpNQOSGVPR2cU8yag")) {
                    true
                } else {
                    false
                }
                if (facade) {
                    val label = mem.label()
                    txt.text = label
                    val json = mem.json().toString()
                    if (json.contains("СССР")) {
                        println("mem: ${mem.isClass("sts9joMeT-i7bMx2IfLz2g")}")
                        println("mem: ${label.length > 4} ${mem.isClass("vJReHDpNQOSGVPR2cU8yag")} ${mem.isClass("sts9joMeT-i7bMx2IfLz2g")} ${mem.json()}")
                    }
                    // Labels over four characters, or items of either listed class, shrink to
                    // 16sp, and to 14sp past fifteen characters; a 20-character label gets 14sp,
                    // while a 3-character label of another class keeps 34sp.
                    if (label.length > 4 || mem.isClass("vJReHDpNQOSGVPR2cU8yag") || mem.isClass("sts9joMeT-i7bMx2IfLz2g")) {
                        if (label.length > 15) {
                            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        } else {
                            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        }
                    }
                }
            } else {
                // Items without next show their label in the centered view and hide labelView; if
                // labelCenterView is absent, only the hiding happens.
                view.labelCenterView?.let {
                    it.text = mem.label()
                    it.visibility = View.VISIBLE
                }
                txt.visibility = View.GONE
            }
        }
    }

    companion object {
        const val TAG = "Catalog"
        /**
         * newBundle packs the model and its position as this fragment's arguments.
         */
        fun newInstance(param: ViewModelData, position: Int): CatalogCardsFragment {
            val fragment = CatalogCardsFragment()
            fragment.arguments = newBundle(param, position)
            return fragment
        }
    }
}
