/*
 * Pinned list variant that only supplies the movies description string.
 */
package obmevio.omega.pages.wish

import obmevio.common.R

class WishesPinnedMoviesFragment: WishesPinnedListFragment() {

    override fun description() = R.string.desc_wishesMovies
}
