/*
 * Builds a page fragment by running a MyPageRow's creator; any other row, or a missing creator,
 * yields null.
 */
package obmevio.omega.tv

import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment

class MyFragmentFactory: BrowseSupportFragment.FragmentFactory<VerticalGridSupportFragment>() {
  override fun createFragment(rowObj: Any?): VerticalGridSupportFragment? = (rowObj as? MyPageRow)?.creator?.invoke()
}
