/*
 * Leanback search screen backed by a cursor loader. Each text change clears the rows and re-arms a
 * one-second delayed load, so only a pause in typing starts a CustomCursorLoader for the latest
 * mQuery. The finished cursor goes through MemCursorMapper into one shared adapter, shown as a
 * single row whose header reports results or no results. A clicked Mem opens VideoDetailsActivity
 * with a shared-image transition.
 */
package obmevio.omega.tv

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.CursorObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import obmevio.omega.R
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.CardPresenter

class SearchFragment : SearchSupportFragment(), LoaderManager.LoaderCallbacks<Cursor>, SearchSupportFragment.SearchResultProvider, OnItemViewClickedListener {
    private val SEARCH_DELAY_MS = 1000L

    private val mHandler = Handler()
    private val mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * A single adapter serves every search; only its cursor is swapped in onLoadFinished.
     */
    private val mVideoCursorAdapter: CursorObjectAdapter = CursorObjectAdapter(CardPresenter(CardPresenter.LABEL, CardPresenter.DESCRIPTION))

    private var mQuery: String? = null
    private var mResultsFound = false
    /**
     * Incremented on each load so initLoader always creates a new loader for the current query
     * instead of reusing an earlier one.
     */
    private var mSearchLoaderId = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mVideoCursorAdapter.setMapper(MemCursorMapper())
        setSearchResultProvider(this)
        setOnItemViewClickedListener(this)
    }

    override fun onDestroy() {
        // Drops any pending delayed load so no loader starts after the fragment is gone.
        mHandler.removeCallbacks(mDelayedLoad)
        super.onDestroy()
    }

    override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?) {
        val activity = activity ?: return
        if (item is Mem) {
            val intent = Intent(activity, VideoDetailsActivity::class.java)
            // The clicked Mem is passed as JSON under the "Item" extra.
            intent.putExtra("Item", item.toJson())

            // The card's main image is the shared element, under the transition name "hero"; the
            // cast assumes every clicked Mem sits in an ImageCardView.
            val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    (itemViewHolder?.view as ImageCardView).mainImageView,
                    "hero").toBundle()

            activity.startActivity(intent, bundle)
        } else Toast.makeText(activity, item as String, Toast.LENGTH_SHORT).show()

    }

    /**
     * Both checks are needed because the "no results" header row also makes the adapter non-empty.
     */
    fun hasResults(): Boolean = mRowsAdapter.size() > 0 && mResultsFound

    fun focusOnSearch() {
        view?.findViewById<View>(R.id.lb_search_bar)?.requestFocus()
    }

    private val mDelayedLoad: Runnable = object : Runnable {
        override fun run() {
            loaderManager.initLoader(mSearchLoaderId++, null, this@SearchFragment)
        }
    }

    override fun onQueryTextChange(newQuery: String?): Boolean {
        loadQuery(newQuery)
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        loadQuery(query)
        return true
    }

    private fun loadQuery(query: String?) {
        // Clears the row at once so results for an old query vanish while the user types.
        mRowsAdapter.clear()
        mQuery = query
        // Debounce: each call cancels the pending load, so typing "abc" within one second starts a
        // single load for "abc".
        mHandler.removeCallbacks(mDelayedLoad)
        // Empty queries and the literal "nil" are not searched.
        if (!TextUtils.isEmpty(mQuery) && mQuery != "nil")
            mHandler.postDelayed(mDelayedLoad, SEARCH_DELAY_MS)
    }

    override fun getResultsAdapter(): ObjectAdapter? = mRowsAdapter

    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> =
            CustomCursorLoader(context!!, mQuery ?: "")

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        val titleRes: Int
        // moveToFirst is false for an empty cursor, which selects the no-results header.
        if (cursor != null && cursor.moveToFirst()) {
            mResultsFound = true
            titleRes = R.string.search_results
        } else {
            mResultsFound = false
            titleRes = R.string.no_search_results
        }
        mVideoCursorAdapter.changeCursor(cursor)
        mRowsAdapter.clear()
        // The search_results and no_search_results strings are formatted with the query text.
        val header = HeaderItem(getString(titleRes, mQuery))
        mRowsAdapter.add(ListRow(header, mVideoCursorAdapter))
    }

    /**
     * Releases the adapter's hold on the cursor when the loader resets.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) = mVideoCursorAdapter.changeCursor(null)
}
