package obmevio.omega.tv

import androidx.leanback.app.BrowseSupportFragment

/**
 * Adapter for the [BrowseSupportFragment]'s fragment.
 */
class PersonsWorksTvFragmentAdapter(fragment: PersonsWorksGridFragment) :
    BrowseSupportFragment.MainFragmentAdapter<PersonsWorksGridFragment>(fragment) {

    /**
     * Adapter wiring a PersonsWorksGridFragment into the browse with scaling on and no-op
     * transition hooks.
     */
    init {
        setScalingEnabled(true)
    }

    override fun isScrolling(): Boolean {
        // Return false here to indicate our list is always static and not scrolling.
        return false
    }

    override fun setEntranceTransitionState(state: Boolean) {}

    override fun onTransitionStart() {}

    override fun onTransitionEnd() {}

    override fun setExpand(expand: Boolean) {}

    override fun setAlignment(windowAlignOffsetFromTop: Int) {}

    /**
     * Returning true tells the browse this fragment takes part in the entrance transition even
     * though the hooks do nothing.
     */
    override fun onTransitionPrepare(): Boolean {
        return true
    }
}
