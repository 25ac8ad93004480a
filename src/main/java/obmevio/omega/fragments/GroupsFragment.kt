/*
 * Hosts a swipeable row of card pages with tabs and a toolbar, driven by a ViewsModel whose page
 * list is replaced by the views in mViewsState whenever that holds any. onCreate takes the model
 * from saved state, arguments or the activity's extras, and onSaveInstanceState writes it back
 * with the selected page. ViewsAdapter reads whichever source is active to count, build, title and
 * identify pages, and every model change goes through its notifyDataSetChanged. addAndFocus cuts
 * the pages after the one that asked, appends a new page and selects it.
 */
package obmevio.omega.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import obmevio.common.Analytics
import obmevio.common.R
import obmevio.omega.infra.CardsFragment
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.weak

/**
 * Subclasses may change the layout, starting page, toolbar setup and how a child page is made; the
 * host activity must be an AbstractActivity, which onAttach checks.
 */
abstract class GroupsFragment : Fragment() {

    companion object {

        const val TAG = "GroupsFragment"
    }

    /**
     * Loaded views; when its list is non-empty it supplies the pages instead of mViewsModel, and
     * addAndFocus clears it so the model takes over again.
     */
    protected var mViewsState: ViewsState? = null
    protected var searchView: SearchView? = null
    protected var pager: ViewPager? = null
    var tabLayout: TabLayout? = null
        protected set
    var toolbar: Toolbar? = null
        protected set
    var actionBar: ActionBar? = null
        protected set
    protected lateinit var mViewsModel: ViewsModel
    protected lateinit var adapter: ViewsAdapter

    /**
     * Index of the selected page: saved as "arg_position", read back by restoreState, and kept in
     * step by the page listener.
     */
    var currentPosition: Int = 0


    /**
     * Falls back to the concrete class name when the model gives no screen id for the selected
     * page.
     */
    protected fun screenName(): String {
        return adapter.screenName(currentPosition) ?: javaClass.name
    }

    /**
     * Runs only when both the activity and the root view exist; the view is held weakly so a
     * pending post does not keep the layout alive.
     */
    fun showSnackbar(errorMessageRes: Int) {
        activity?.let { a ->
            mRootView?.let { v ->
                val view by weak(v)
                if (Helpers.isAlive(a)) {
                    a.runOnUiThread {
                        // the activity may have gone while this waited for the UI thread
                        view?.takeIf { Helpers.isAlive(a) }?.let { root ->
                            Snackbar.make(root, errorMessageRes, Snackbar.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Called after each page switch and each adapter refresh; the base only redraws the tab row.
     */
    protected open fun updateLabel() {
        tabLayout?.invalidate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        adapter = ViewsAdapter(childFragmentManager)
        // Saved state takes priority over arguments, and arguments over the activity's intent
        // extras; only one source is read. mViewsModel is lateinit, so one of these must supply
        // "arg_views_model" (or an activity's "arg_view_model") before the adapter is queried.
        if(savedInstanceState != null){
            restoreState(savedInstanceState, false)
        } else if(arguments != null){
            restoreState(arguments, false)
        }else {
            activity()?.let {
                restoreState(it.intent.extras, false)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing here lets activity() cast without checking the host type.
        if (context !is AbstractActivity) {
            throw ClassCastException("$context must implement AbstractActivity")
        }
    }

    open fun activity(): AbstractActivity? {
        return activity as AbstractActivity?
    }

    /**
     * Writes the same keys restoreState reads, so a recreated fragment takes the first branch of
     * onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("arg_views_model", mViewsModel)
        outState.putInt("arg_position", currentPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs after onCreateView, which reset currentPosition to initPage; this reads the saved
        // position back. A null bundle changes nothing.
        restoreState(savedInstanceState, true)
    }

    protected open fun restoreState(savedInstanceState: Bundle?, set: Boolean) {
        // A missing position falls back to initPage(); a model key holding null keeps the old
        // model and skips the refresh.
        savedInstanceState?.let { state ->
            currentPosition = state.getInt("arg_position", initPage())
            if (state.containsKey("arg_views_model")) {
                state.getParcelable<ViewsModel>("arg_views_model")?.let {
                    mViewsModel = it
                    adapter.notifyDataSetChanged()
                }
            } else {
                // An activity's own model names the screen and class; its pages are loaded later.
                state.getParcelable<ViewModelData>("arg_view_model")?.let {
                    mViewsModel = ViewsModel(it.screenId, it.classId, emptyList())
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(layout(), container, false)
        mRootView = view
        setHasOptionsMenu(true)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.let { bar ->
            bar.background.alpha = 255
            bar.title = ""
            // The host must also be an AppCompatActivity for this cast to hold.
            val aca = (activity as AppCompatActivity)
            aca.setSupportActionBar(toolbar)
            this.actionBar = aca.supportActionBar
            this.actionBar?.let {
                setupToolbar(it)
            }
        }
        // Each new view starts on initPage(); the pager is moved there before the listener is
        // added, so no selection event fires for it.
        currentPosition = initPage()
        updateLabel()
        // Weak reference so the page listener does not keep the fragment alive
        val ref by weak(this)
        pager = view.findViewById(R.id.groupsViewFlipper)
        pager?.adapter = adapter
        pager?.let { vp ->
            vp.currentItem = currentPosition
            vp.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    ref
                        ?.let {
                            it.currentPosition = position
                            it.updateLabel()
                            // Analytics gets the new page's screen name, since currentPosition was
                            // updated just above.
                            Analytics.setCurrentScreen(it.activity, it.screenName())
                        }

                }
            })
        }
        tabLayout = view.findViewById(R.id.tabs)
        tabLayout?.let { tl ->
            ref?.let {
                // Binding after the pager has its adapter lets the tabs take their titles from
                // getPageTitle.
                tl.setupWithViewPager(it.pager)
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        toolbar?.let {
            // Alpha 255 is fully opaque; resuming sets it again on toolbar and tabs, whose
            // backgrounds may be null.
            val background = it.background
            background?.alpha = 255
        }
        tabLayout?.let {
            it.background?.alpha = 255
        }
    }

    /**
     * Root of the inflated layout, kept for showSnackbar.
     */
    private var mRootView: View? = null

    protected open fun layout(): Int {
        return R.layout.fragment_groups
    }

    protected open fun setupToolbar(it: ActionBar) {
        activity()?.setupActionBar(it)
    }

    /**
     * Only pages built from loaded views go through this hook; model pages call create directly in
     * getItem.
     */
    open fun newChild(what: ViewModelData, position: Int): CardsFragment {
        return what.create(position)
    }

    protected open fun initPage(): Int {
        return 0
    }

    /**
     * Example: with four pages and from at position 1, pages 0 and 1 are kept, item becomes page 2
     * and the pager moves to it. A from at -1 or past the last page leaves item as the only page.
     */
    fun addAndFocus(from: CardsFragment, item: ViewModelData) {
        val viewsModel = mViewsModel
        // The pages shown now, loaded views as their models, become the model's pages.
        val current = states()?.map { model(it) } ?: viewsModel.viewModelData
        val next: MutableList<ViewModelData> = mutableListOf()
        val frompos = from.mPosition
        if (frompos != -1) {
            // keep everything up to and including the originating page
            if (adapter.count - (frompos + 1) >= 0) {
                next.addAll(current.subList(0, frompos + 1))
            }
        }
        next.add(item)
        mViewsModel = ViewsModel(viewsModel.screenId, viewsModel.classId, next)
        // Clearing the loaded views makes the new model the page source, so notifyDataSetChanged
        // does not call loaded() here.
        mViewsState = null
        adapter.notifyDataSetChanged()
        // next.size - 1 is the appended item.
        pager?.setCurrentItem(next.size - 1)
    }

    // The loaded views, when there are any, are the pages in place of the model's.
    private fun states(): List<ViewState>? = mViewsState?.views?.takeIf { it.isNotEmpty() }

    /**
     * Turns a loaded view into a page model under the current screen and class ids.
     */
    protected open fun model(view: ViewState): ViewModelData = view.model(mViewsModel.screenId, mViewsModel.classId)

    /**
     * The model's label wins; the loaded views are asked only when the model yields null.
     */
    open fun pageTitle(position: Int): CharSequence? {
        return mViewsModel.view(position, { it.label() }, null)
            ?: mViewsState?.view(position, { it.label() }, null)
    }

    /**
     * BEHAVIOR_SET_USER_VISIBLE_HINT keeps the user-visible-hint callbacks for child pages.
     */
    inner class ViewsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {

        /**
         * A page stays only if the model now at its position equals the one it was built from;
         * otherwise, or for any other fragment type, POSITION_NONE makes the pager drop it and
         * call getItem again.
         */
        override fun getItemPosition(`object`: Any): Int {
            val states = states()
            if (`object` is CardsFragment && (if (states == null) mViewsModel.isEqual(`object`.mPosition, `object`.mViewModelData)
                    else states.getOrNull(`object`.mPosition)?.let { model(it) } == `object`.mViewModelData)) {
                return PagerAdapter.POSITION_UNCHANGED
            }
            return PagerAdapter.POSITION_NONE
        }

        override fun getCount(): Int {
            // Counts the same source getItem and getItemId read, so positions agree across all
            // three.
            return states()?.size ?: mViewsModel.viewModelData.size
        }

        override fun getItem(position: Int): Fragment {
            return states()?.let { newChild(model(it[position]), position) }
                ?: mViewsModel.viewModelData[position].create(position)
        }

        // A page's id follows its model, so a replaced page gets a new fragment rather than the
        // one an earlier page left under the same position.
        override fun getItemId(position: Int): Long =
            (states()?.let { model(it[position]) } ?: mViewsModel.viewModelData[position]).hashCode().toLong()

        override fun getPageTitle(position: Int): CharSequence? {
            return pageTitle(position) ?: super.getPageTitle(position)
        }

        /**
         * Reads only mViewsModel, never the loaded views.
         */
        fun screenName(position: Int): String? {
            return mViewsModel.view(position, { it.screenId }, null)
        }

        override fun notifyDataSetChanged() {
            val activity = activity()
            // Nothing refreshes, and labels stay as they are, once Helpers.isDead reports the
            // activity.
            if (Helpers.isDead(activity)) {
                return
            }
            if (mViewsState != null && activity != null) {
                // The activity hears loaded() on every refresh made while mViewsState is set.
                activity.loaded()
            }
            super.notifyDataSetChanged()
            updateLabel()
        }
    }
}
