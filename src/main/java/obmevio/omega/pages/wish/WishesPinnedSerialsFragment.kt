/*
 * Pinned list variant that only supplies the serials description string.
 */
package obmevio.omega.pages.wish

import obmevio.common.R

class WishesPinnedSerialsFragment: WishesPinnedListFragment() {

    override fun description() = R.string.desc_wishesSerials
}
