/*
 * Narrows the tapped function to one class by adding a class parameter; everything else comes from
 * TappedFragment.
 */
package obmevio.omega.tv

import obmevio.omega.sebebe.Function

class TappedMoviesFragment : TappedFragment() {
    override fun createFunction(): Function {
        return Function.async("tapped")
                .p("class", "GRtou1sGQr-n88G1RkVxRQ")
    }
}
