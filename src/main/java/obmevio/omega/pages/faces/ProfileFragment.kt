/*
 * A card page whose only change is its description string resource.
 */
package obmevio.omega.pages.faces

import obmevio.omega.R
import obmevio.omega.infra.CardsFragment

class ProfileFragment : CardsFragment() {

    override fun description() = R.string.desc_profile

}
