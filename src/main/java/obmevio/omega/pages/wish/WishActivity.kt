/*
 * Activity that only sets activity_wish as its content layout.
 */
package obmevio.omega.pages.wish

import obmevio.common.R
import obmevio.omega.fragments.AbstractActivity

class WishActivity : AbstractActivity() {
    override fun setupUI() {
        setContentView(R.layout.activity_wish)
    }
}
