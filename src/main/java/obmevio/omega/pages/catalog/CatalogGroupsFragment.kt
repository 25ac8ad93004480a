/*
 * Shows a catalog as tabbed pages whose entries come from an asynchronous "catalog" http call.
 * When no page model has its own query, onCreate calls query. query turns each streamed JSON node
 * that is flagged as an item into a ViewState, then hands the list to loaded, which installs it,
 * picks the starting page and moves the pager. Each loaded entry becomes a page model through
 * model() and is shown by a CatalogCardsFragment. The facade flag and view type survive state
 * saving and decide the initial page and how a reload behaves.
 */
package obmevio.omega.pages.catalog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import com.fasterxml.jackson.databind.JsonNode
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import obmevio.common.R
import obmevio.omega.fragments.GroupsFragment
import obmevio.omega.fragments.ViewModelData
import obmevio.omega.fragments.ViewState
import obmevio.omega.fragments.ViewsModel
import obmevio.omega.fragments.ViewsState
import obmevio.omega.functions.Consumer
import obmevio.omega.functions.Processor
import obmevio.omega.model.Mem
import obmevio.omega.pages.search.SearchableActivity
import obmevio.omega.sebebe.Function
import obmevio.omega.utils.weak

class CatalogGroupsFragment : GroupsFragment() {

    /**
     * When true, the first page is page 1 instead of 0, and a reload clears and fetches again
     * instead of rebuilding the models.
     */
    internal var mFacade = false
    internal var mViewType = "nS4034FKAwIG0M_AXL9XQw"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The catalog is fetched only while no page has a query of its own, so a recreated
        // fragment that still has pages does not load again.
        if (mViewsModel.viewModelData.all { it.query == null }) query(currentPosition)
    }

    override fun restoreState(savedInstanceState: Bundle?, isFragmentRestored: Boolean) {
        // With no saved bundle both fields keep their declared defaults, but a bundle that lacks
        // the facade key yields true rather than the field's false.
        val args = savedInstanceState ?: return
        mFacade = args.getBoolean(ARG_FACADE, true)
        mViewType = args.getString(ARG_VIEW_TYPE, "nS4034FKAwIG0M_AXL9XQw")

        super.restoreState(savedInstanceState, isFragmentRestored)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys are the ones restoreState reads back.
        outState.putBoolean(ARG_FACADE, mFacade)
        outState.putString(ARG_VIEW_TYPE, mViewType)

        super.onSaveInstanceState(outState)
    }

    override fun setupToolbar(toolbar: ActionBar) {
        toolbar.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_catalog, menu)

        val searchMenuItem = menu.findItem(R.id.action_search)
        // searchView is assigned only when the menu has a search item, yet SearchableActivity.init
        // still runs with whatever searchView holds.
        if (searchMenuItem != null) {
            searchView = searchMenuItem.actionView as SearchView
        }
        SearchableActivity.init(activity, searchView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = context as? CatalogActivity ?: return
        // Going back steps to the previous tab until the first one is reached
        activity.goBack = goBack@{
            // At the first tab the lambda returns true and changes nothing; from position 2 it
            // moves to 1, selects tab 1 once the posted block runs, and returns false.
            if (currentPosition == 0) {
                return@goBack true
            }
            currentPosition--
            tabLayout?.post {
                val tab = tabLayout?.getTabAt(currentPosition)
                tab?.select()
            }
            return@goBack false
        }
    }

    fun label(pos: Int, str: String) {
        // An out-of-range position or a model without params leaves everything unchanged.
        val vm = mViewsModel.viewModelData.getOrNull(pos)
        vm?.params?.put("SeBoOFVlTXWzqIWlwlJWpQ", str)
    }

    private fun reload() {
        if (mFacade) {
            // Facade mode drops the loaded pages and fetches again for the current page.
            mViewsState?.clear()
            adapter.notifyDataSetChanged()
            query(currentPosition)
        } else {

            val models = mViewsModel.viewModelData.map {
                // The view type is written into the existing params object, which the rebuilt
                // model then shares.
                it.params?.put(ARG_VIEW_TYPE, mViewType)
                ViewModelData(it.screenId, it.classId, true, it.query, it.params, it.viewClass)
            }

            mViewsModel = ViewsModel(mViewsModel.screenId, mViewsModel.classId, models)
            adapter.notifyDataSetChanged()
        }
    }

    private fun query(position: Int) {
        val classId = mViewsModel.classId
        val catalog = HashMap<String, Mem>()
        val views = ArrayList<ViewState>()
        val details = arrayOf("6ZihyIJQQ02C_lbKklrVSw", "SeBoOFVlTXWzqIWlwlJWpQ", "MDIkpRjiTOmHCRw-ayBeKw",
                "J_idf4PaR7WBF8v-z2zaxA")
        // A weak reference lets the callbacks skip the fragment if it is gone by the time the
        // reply arrives.
        val ref by weak(this)
        // The view type is captured now, so a later change to mViewType does not affect this
        // reply.
        val viewType = mViewType
        Function.async("catalog")
                .p("type", viewType)
                .p("house", classId)
                .p("subject", classId)
                .p("details", *details)
                .also { if (viewType == "CRl_ogmiS5mwNG7FqU1rdQ") it.p("type", viewType) }
                .http(this, Processor<JsonNode, Void?> {
                    // Runs once per streamed node; the "p" check comes first, so a node with "p"
                    // goes only into the catalog map even if it is also flagged isItem.
                    val item = Mem.json(it)
                    when {
                        it.has("p") -> catalog[item.id()] = item
                        "VU60gBKwSPWa14xQXZM96A" == item.id() -> null
                        it.path("isItem").asBoolean(false) -> {
                            // Each item is stamped with the requested view type so that model()
                            // can pass it on to the page built for it.
                            item.json().put(ARG_VIEW_TYPE, viewType)
                            views.add(ViewState(item))
                        }
                    }
                    null
                }, Consumer<Void?> {
                    ref?.loaded(views, position)
                }, Consumer<IOException> {
                    // A failed request leaves the current pages as they are and only logs the
                    // error and shows a snackbar.
                    Log.e(TAG, "${it.message}", it)
                    ref?.showSnackbar(R.string.connection_error)
                })
    }

    fun loaded(views: List<ViewState>, position: Int) {
        mViewsState = ViewsState(views)
        // The adapter is refreshed before the position changes, so the pager already has the new
        // pages when it is moved.
        adapter.notifyDataSetChanged()
        // Example: a "switch to all" model whose next is "x", with loaded nexts ["a","x"], opens
        // page 1; with no match, indexOfFirst gives -1 and the requested position is used.
        currentPosition = switchToAll(views) ?: position
        updateLabel()
        pager?.currentItem = currentPosition
    }

    // A model flagged "switch to all" opens on the loaded page whose next is the model's next.
    private fun switchToAll(views: List<ViewState>): Int? =
        mViewsModel.viewModelData.firstOrNull { it.params?.path(ARG_SWITCH_TO_ALL)?.asBoolean(false) == true }
            ?.let { m -> views.indexOfFirst { it.path("next").asText() == m.params?.path(ARG_NEXT)?.asText() } }
            ?.takeIf { it >= 0 }

    // A loaded catalog entry pages the catalog level its next names.
    override fun model(view: ViewState): ViewModelData = CatalogActivity.model(mViewsModel.screenId, mViewsModel.classId,
        view.path(ARG_VIEW_TYPE).asText(null), view.path("next").asText(""), view.pluralOrLabel())

    /**
     * Facade mode opens on the second page.
     */
    override fun initPage(): Int = if (mFacade) 1 else 0

    override fun pageTitle(position: Int): CharSequence {
        // Loaded states give the title when present; otherwise the label is read from the page
        // model's params.
        return mViewsState?.view(position, { it.pluralOrLabel() }, "") ?:
                mViewsModel.view(position, { Mem(it.params).pluralOrLabel() }, "")
    }

    /**
     * Each page is a card list built from its model and position.
     */
    override fun newChild(viewModelData: ViewModelData, position: Int): CatalogCardsFragment =
            CatalogCardsFragment.newInstance(viewModelData, position)

    companion object {
        // Keys shared by the saved bundle and the page model params.
        @JvmStatic
        val ARG_SWITCH_TO_ALL = "arg_switch_to_all"
        @JvmStatic
        val ARG_NEXT = "arg_next"
        @JvmStatic
        val ARG_FACADE = "arg_facade"
        @JvmStatic
        val ARG_VIEW_TYPE = "arg_view_type"

        @JvmStatic
        val TAG = "CATALOG"
    }
}
