/*
 * Adapts VideosFragment to BrowseSupportFragment's main-fragment contract with scaling enabled. It
 * reports that it is never scrolling, always accepts transition preparation, and ignores
 * alignment, expansion and the other transition callbacks.
 */
package obmevio.omega.tv

import androidx.leanback.app.BrowseSupportFragment

class VideosFragmentAdapter(fragment : VideosFragment) : BrowseSupportFragment.MainFragmentAdapter<VideosFragment>(fragment) {

    init {
        setScalingEnabled(true)
    }

    override fun isScrolling() = false

    override fun onTransitionEnd() {}

    override fun onTransitionPrepare(): Boolean = true

    override fun onTransitionStart() {}

    override fun setAlignment(offset: Int) {}

    override fun setEntranceTransitionState(state: Boolean) {}

    override fun setExpand(expand: Boolean) {}

}
