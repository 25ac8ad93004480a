/*
 * Shows a paged grid of Mem cards, fed by an FnViewModel built from the ViewModelData passed in
 * this fragment's arguments. onCreate reads that data and its column width factor, which picks the
 * card and grid layouts, and onCreateView inflates and sizes the grid. onActivityCreated then
 * builds the view model, wires the adapter, swipe refresh, loading indicator and empty state to
 * its LiveData, and only then calls show(). Subclasses shape results by overriding processItem,
 * transform and postProcessing, which the view model reaches through weak lambdas, and change
 * binding, clicks, layouts and empty text through other open hooks. onSaveInstanceState writes the
 * view model's current data back so it can be rebuilt.
 */
package obmevio.omega.infra

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.MissingNode
import com.google.android.material.snackbar.Snackbar
import com.wang.avi.AVLoadingIndicatorView

import obmevio.common.R
import obmevio.omega.Navigation
import obmevio.omega.fragments.ViewModelData
import obmevio.omega.fragments.ViewState
import obmevio.omega.model.Mem
import obmevio.omega.pages.details.DetailsActivity
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.WeakRef
import obmevio.omega.utils.gone
import obmevio.omega.utils.visible
import obmevio.omega.utils.weak

open class CardsFragment : Fragment() {

    companion object {
        const val TAG = "CardsFragment"
        const val ENDED: String = ""

        /**
         * Both keys are written, so loadViewModel can rebuild the view model from this bundle
         * alone.
         */
        fun newBundle(viewModelData: ViewModelData, position: Int): Bundle {
            return Bundle().apply {
                putParcelable("arg_view_model", viewModelData)
                putInt("arg_position", position)
            }
        }

        /**
         * Stores the state's model under the same key as the ViewModelData overload, so both
         * bundles are read the same way.
         */
        fun newBundle(state: ViewState, position: Int): Bundle {
            return Bundle().apply {
                putParcelable("arg_view_model", state.model())
                putInt("arg_position", position)
            }
        }

        /**
         * Holds no view model data, so loadViewModel throws unless saved state supplies
         * "arg_view_model".
         */
        fun newBundle(position: Int): Bundle {
            return Bundle().apply {
                putInt("arg_position", position)
            }
        }
    }

    /**
     * Set once in onCreate from the bundle; the view model's later data is read through
     * nViewModel.vmData(), not from here.
     */
    var mViewModelData: ViewModelData? = null

    fun viewModel() : ViewModelData? {
        return mViewModelData
    }

    /**
     * Reads the view model's data, so it needs onActivityCreated to have run first, or the
     * lateinit nViewModel throws. A missing params object or name yields MissingNode, so callers
     * can chain asText or asInt with a default.
     */
    fun param(name: String) : JsonNode {
        return nViewModel.vmData().params?.path(name) ?: MissingNode.getInstance()
    }

    var mPosition = 0

    private var mRootView: View? = null
    protected lateinit var infoLayout: RelativeLayout
    protected lateinit var infoImage: ImageView
    protected lateinit var infoText: TextView

    private lateinit var list: RecyclerView

    protected lateinit var adapter: MemoryAdapter

    private var refreshLayout: SwipeRefreshLayout? = null
    private var loadingView: AVLoadingIndicatorView? = null

    /**
     * For example, a factor of 1.5 sets isBig only and selects the big layouts, while 2.0 sets
     * both flags; cardLayout checks isOne first.
     */
    protected var factor = 1.0
    protected var isBig = false
    protected var isOne = false

    protected lateinit var nViewModel: MnemeViewModel

    protected fun showSnackbar(errorMessageRes: Int) {
        activity?.run {
            // the root view is held weakly so the posted runnable does not keep it alive
            val view by weak(mRootView ?: return)
            if (Helpers.isAlive(this)) {
                runOnUiThread {
                    view?.let { Snackbar.make(it, errorMessageRes, Snackbar.LENGTH_LONG).show() }
                }
            }
        }
    }

    protected fun showSnackbar(errorMessage: CharSequence) {
        activity?.run {
            val view by weak(mRootView ?: return)
            if (Helpers.isAlive(this)) {
                runOnUiThread {
                    view?.let { Snackbar.make(it, errorMessage, Snackbar.LENGTH_LONG).show() }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The saved state is read only when the fragment has no arguments.
        val arguments = if(arguments != null) arguments else savedInstanceState
        val state: ViewModelData? = arguments?.getParcelable("arg_view_model")
        mViewModelData = state
        mPosition = arguments?.getInt("arg_position", 0) ?: 0

        // asDouble(1.0) also falls back to 1.0 when the param is present but not numeric.
        factor = state?.params?.get("columnWidthFactor")?.asDouble(1.0) ?: 1.0
        isBig = factor != 1.0
        isOne = factor >= 2.0
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        nViewModel = loadViewModel(if (arguments != null) arguments else savedInstanceState)
        initAdapter()
        initSwipeToRefresh()
        initLoading()
        initDescription()

        // Called after every observer is attached, so the first states reach the adapter and
        // indicators.
        nViewModel.show()
    }

    protected open fun reset() {}

    open fun loadViewModel(state: Bundle?) : MnemeViewModel {
        // The lambdas go through a weak reference so the view model does not keep this fragment
        // alive; a view model kept over a rotation gets the new fragment's lambdas.
        val ref by WeakRef(this)
        // Throws if neither the arguments nor the saved state holds a ViewModelData under
        // "arg_view_model"; callers must build the bundle with newBundle(ViewModelData or
        // ViewState).
        val param = state?.getParcelable<ViewModelData>("arg_view_model")!!
        // When the fragment is gone, ref is null and the item is simply not added.
        val transform: (Map<String, Mem>, Mem, MutableList<Mem>) -> Unit = { pool, mem, result -> ref?.processItem(pool, mem, result) }
        // Without a fragment the list passes through unchanged.
        val postProcessing: (Map<String, Mem>, MutableList<Mem>) -> List<Mem> = { pool, result -> ref?.postProcessing(pool, result) ?: result }
        return ViewModelProviders
            .of(this, object : ViewModelProvider.Factory {
                // Runs only when this fragment's ViewModelStore has no FnViewModel yet.
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return FnViewModel(
                        repository = ServiceLocator.instance(context!!).repository(),
                        data = param,
                        transform = transform,
                        postProcessing = postProcessing
                    ) as T
                }
            })
            .get(FnViewModel::class.java)
            // a view model kept over a rotation was made for the fragment before: it reaches this one now
            .apply { this.transform = transform; this.postProcessing = postProcessing }
    }

    protected open fun processItem(pool: Map<String,Mem>, mem: Mem, list: MutableList<Mem>) {
        // Only mems whose json has isItem true are kept; a missing or non-boolean value counts as
        // false.
        if(mem.json().path("isItem").asBoolean(false)) {
            list.add(transform(mem))
        }
    }

    protected open fun transform(mem: Mem): Mem {
        val info = info(mem)
        // A null or blank info leaves the key unset; info returns "" for a zero timestamp, so such
        // cards get no label.
        if(!info.isNullOrBlank()) {
            // Writes into the mem's own json, so the mem passed in is changed, not copied.
            mem.json().put("arg_info_left_top", info)
        }
        return mem
    }

    protected open fun postProcessing(pool: Map<String, Mem>, list: MutableList<Mem>): List<Mem> {
        return list
    }

    /**
     * With a factor of 2.0 both flags are set, and the isOne check wins, giving card_view_one.
     */
    protected open fun cardLayout() = if(isOne) R.layout.card_view_one else if (isBig) R.layout.card_view_big else R.layout.card_view

    protected open fun onBind(view: CardViewHolder, mem: Mem) {}

    open fun initAdapter() {
        val ref by WeakRef(this)
        // The bind, click and retry callbacks hold this fragment only weakly, so the adapter does
        // not keep it alive. Pages that fold no corners show no perception on their cards.
        val itemsAdapter = ItemsAdapter(cardLayout(), { holder,mem -> ref?.run { if (!foldConner()) holder.posterView.perception(null); onBind(holder,mem) } }, { view,mem -> ref?.onItemClick(view,mem)}, { ref?.nViewModel?.retry() })
        list.adapter = itemsAdapter

        // Both observers use viewLifecycleOwner, so they stop when the view is destroyed even if
        // the fragment lives on.
        nViewModel.items.observe(viewLifecycleOwner, Observer<PagedList<Mem>> { list ->
            itemsAdapter.submitList(list)
        })
        nViewModel.networkState.observe(viewLifecycleOwner, Observer<NetworkState> { state ->
            itemsAdapter.setNetworkState(state)
        })
    }

    private fun initSwipeToRefresh() {
        // The spinner shows only while refreshState is LOADING; any other state, including errors,
        // clears it.
        nViewModel.refreshState.observe(viewLifecycleOwner, Observer<NetworkState> { networkState ->
            refreshLayout?.isRefreshing = networkState == NetworkState.LOADING
        })

        refreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Subclass state is reset before the refresh so the new pages are not mixed with
                // the old.
                reset()
                nViewModel.refresh()
            }
        })
    }

    private fun initLoading() {
        // Tracks only the first load; later page loads go to the adapter through networkState.
        nViewModel.initialState.observe(viewLifecycleOwner, Observer<NetworkState> { networkState ->
            if(networkState == NetworkState.LOADING) {
                loadingView?.show()
            } else {
                loadingView?.hide()
            }
        })
    }

    protected fun initDescription() {
        nViewModel.emptyState.observe(viewLifecycleOwner, Observer<Boolean> { empty ->
            if(empty) {
                infoText.setText(description())
                infoLayout.visible()
            } else {
                infoText.setText("")
                infoLayout.gone()
            }
        })
    }

    open fun description() = R.string.desc_nothing_here_yet

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves vmData(), the view model's current data, rather than the mViewModelData read in
        // onCreate.
        outState.putParcelable("arg_view_model", nViewModel.vmData())
    }

    /**
     * Only isBig is checked, so a factor of 2.0 or more also uses the big grid layout.
     */
    open fun layout() = if(isBig) R.layout.fragment_cards_grid_big else R.layout.fragment_cards_grid

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mRootView = inflater.inflate(layout(), container, false)

        // Every layout returned by layout() must contain these four ids, or the !! throws; the
        // refresh and loading views below may be absent.
        infoLayout = mRootView!!.findViewById<RelativeLayout>(R.id.infoLayout)!!
        infoImage = mRootView!!.findViewById<ImageView>(R.id.infoImage)!!
        infoText = mRootView!!.findViewById<TextView>(R.id.infoText)!!

        list = mRootView!!.findViewById<RecyclerView>(R.id.cardsGridView)!!

        // Each mode takes its own width and spacing dimensions; both are truncated to whole pixels
        // for the layout manager and the decoration.
        val itemWidth = (if(isOne) resources.getDimension(R.dimen.card_one_width) else if (isBig) resources.getDimension(R.dimen.card_big_width) else resources.getDimension(R.dimen.card_small_width))
        val spacing = (if(isOne) resources.getDimension(R.dimen.card_one_spacing) else if (isBig) resources.getDimension(R.dimen.card_big_spacing) else resources.getDimension(R.dimen.card_small_spacing))
        list.layoutManager = AutoFitGridLayoutManager(context!!, itemWidth.toInt(), spacing.toInt())

        list.addItemDecoration(SpacesItemDecoration(spacing.toInt()))

        refreshLayout = mRootView!!.findViewById(R.id.swipeToRefresh)
        loadingView = mRootView!!.findViewById(R.id.frame_loading)

        return mRootView
    }

    open fun onItemClick(view: View, mem: Mem) {
        // A card with this particular id does nothing when clicked.
        if(mem.id() == "6BpPc5ScSo-R9SlcH2pzQQ") {
            return
        }
        // Cleared before every details screen opens.
        Navigation.perceptionSelected.clear()
        val intent = Intent(context, DetailsActivity::class.java).apply {
            // The whole mem travels as json, so DetailsActivity needs no repository lookup to show
            // it.
            putExtra("arg_mem", mem.toJson())
        }
        // The shared "poster" transition is used only on Lollipop or later, and only when
        // Helpers.isAlive accepts the activity; otherwise the details screen opens without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val activity: FragmentActivity? = activity
            if (activity != null && Helpers.isAlive(activity)) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "poster")
                startActivity(intent, options.toBundle())
                return
            }
            startActivity(intent)
        } else {
            startActivity(intent)
        }
    }

    protected open fun loaded() { }

    open fun info(mem: Mem) : String? {
        // Without a context there is no label, and transform skips it.
        val c = context ?: return null
        val time = mem.asLong("timestamp")
        // A zero timestamp, which asLong may also give when the field is absent, yields an empty
        // string instead of a relative time.
        return if(time != 0L) Helpers.fromNow(c, time) else ""
    }

    open fun view(position: Int, convertView: View?, parent: ViewGroup) : View? {
        return null
    }

    open fun alwaysShowLabel() = false

    /**
     * Returning false makes the bind callback clear the poster's perception on every card.
     */
    open fun foldConner() = true

    open fun zoomEnabled() = true
}
