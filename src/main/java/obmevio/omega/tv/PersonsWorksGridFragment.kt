/*
 * Shows the Mem items in list as a five-column grid of cards and sends card clicks to other
 * screens. onCreate registers the fragment as its own click listener and builds the adapter once
 * from list. So only items already in list when onCreate runs reach the grid through this code.
 * getMainFragmentAdapter lets a browse screen host the grid as its main content.
 */
package obmevio.omega.tv

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SinglePresenterSelector
import androidx.leanback.widget.VerticalGridPresenter
import obmevio.omega.model.Mem
import obmevio.omega.tv.presenter.CardPresenter

class PersonsWorksGridFragment : VerticalGridSupportFragment(),
	BrowseSupportFragment.MainFragmentAdapterProvider, OnItemViewClickedListener {

	/**
	 * Items for the grid. They are read only once, in loadRows, and this fragment never pushes
	 * later changes to the adapter.
	 */
	val list = ArrayList<Mem>()

	override fun getMainFragmentAdapter(): PersonsWorksTvFragmentAdapter {
		// A new wrapper is made on each call. This is how a BrowseSupportFragment hosts this grid
		// as its main fragment.
		return PersonsWorksTvFragmentAdapter(this)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		onItemViewClickedListener = this
		// The entrance animation runs only on a fresh creation, not when the fragment is restored
		// from saved state.
		loadRows(savedInstanceState == null)
	}

	override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any,
			rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
		val activity = activity ?: return
		if (item is Mem) {
			val intent = Intent(activity, VideoDetailsActivity::class.java)
			// Mem cards open the details screen with the item as JSON under "Item". The cast below
			// assumes CardPresenter builds ImageCardView views, and the card image is shared under
			// the name "hero".
			intent.putExtra("Item", item.toJson())
				// Shared-element transition from the card's image
				val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
						activity,
						(itemViewHolder.view as ImageCardView).mainImageView,
						"hero"
				)
				.toBundle()
			activity.startActivity(intent, bundle)
		} else if (item is String) {
			// String items act as action cards. Text containing "Error Fragment" opens the error
			// screen, and any other text is only shown as a toast.
			if (item.contains("Error Fragment")) {
				val intent = Intent(activity, BrowseErrorActivity::class.java)
				activity.startActivity(intent)
			} else {
				Toast.makeText(activity, item, Toast.LENGTH_SHORT)
						.show()
			}
		}
	}


	private fun loadRows(transition: Boolean) {
		val presenter = CardPresenter(CardPresenter.YEAR,
				CardPresenter.RATING)
		// The first argument is the focus zoom setting and the second turns the focus dimmer off.
		// The column count of 5 is set separately on the next line.
		val gridPresenter = VerticalGridPresenter(3, false)
		gridPresenter.setNumberOfColumns(5)
		setGridPresenter(gridPresenter)

		val mAdapter = ArrayObjectAdapter(SinglePresenterSelector(presenter))
		if (transition) {
			// The transition is prepared before the items are added and started after them, so the
			// grid animates in already holding its cards.
			prepareEntranceTransition()
		}
		// addAll copies the current items, so the adapter no longer tracks list from here on.
		mAdapter.addAll(0, list)
		if (transition) {
			startEntranceTransition()
		}
		adapter = mAdapter
	}


}
