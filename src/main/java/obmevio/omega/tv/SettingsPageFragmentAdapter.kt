/*
 * Lets a browse screen host SettingsPageFragment. Scaling is turned on at construction, and
 * isScrolling always reports false. The transition, alignment and expand hooks do nothing, and
 * onTransitionPrepare returns true.
 */
package obmevio.omega.tv

import androidx.leanback.app.BrowseSupportFragment

/**
 * Main fragment adapter that lets a browse screen host the settings page.
 */
class SettingsPageFragmentAdapter(fragment: SettingsPageFragment) : BrowseSupportFragment.MainFragmentAdapter<SettingsPageFragment>(fragment) {

    init {
        setScalingEnabled(true)
    }

    override fun isScrolling(): Boolean {
        return false
    }

    override fun onTransitionStart() {
    }

    override fun setEntranceTransitionState(state: Boolean) {

    }

    override fun onTransitionEnd() {
    }

    override fun onTransitionPrepare(): Boolean {
        return true
    }

    override fun setAlignment(windowAlignOffsetFromTop: Int) {
    }

    override fun setExpand(expand: Boolean) {
    }
}
