/*
 * Recommendation cards with the serials description; all item handling comes from
 * RecommendationCardsFragment.
 */
package obmevio.omega.pages

import obmevio.common.R

class RecommendationSerialsFragment : RecommendationCardsFragment() {

    override fun description(): Int {
        return R.string.desc_recommendationSerials
    }

}
