/*
 * A groups pager for the function screen that hides its tab strip and builds each child page as an
 * FnCardsFragment.
 */
package obmevio.omega.pages.fn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import obmevio.omega.fragments.GroupsFragment
import obmevio.omega.fragments.ViewModelData

class FnGroupsFragment : GroupsFragment() {

    companion object {
        const val TAG = "FnGroupsFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        return super.onCreateView(inflater, container, state).also {
            // The tabs are hidden only after the base view exists; if tabLayout is null, nothing
            // is hidden.
            tabLayout?.visibility = View.GONE
        }
    }

    override fun newChild(viewModelData: ViewModelData, position: Int): FnCardsFragment {
        // The cast throws if the page created for this entry is not an FnCardsFragment.
        return viewModelData.create(position) as FnCardsFragment
    }

}
