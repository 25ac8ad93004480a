/*
 * Lets a MyFragment serve as BrowseSupportFragment's main fragment with scaling turned on. Every
 * other callback is a no-op: it always reports that it is not scrolling, and transition
 * preparation always returns true.
 */
package obmevio.omega.tv

import androidx.leanback.app.BrowseSupportFragment

/**
 * An adapter to work with BrowseSupportFragment.
 */
class MainFragmentAdapter internal constructor(fragment: MyFragment): BrowseSupportFragment.MainFragmentAdapter<MyFragment>(fragment) {

    init {
        setScalingEnabled(true)
    }

    override fun isScrolling(): Boolean {
        return false
    }

    override fun setExpand(expand: Boolean) {
    }

    override fun setEntranceTransitionState(state: Boolean) {
    }

    override fun setAlignment(windowAlignOffsetFromTop: Int) {
    }

    override fun onTransitionPrepare(): Boolean {
        return true
    }

    override fun onTransitionStart() {
    }

    override fun onTransitionEnd() {
    }


}
