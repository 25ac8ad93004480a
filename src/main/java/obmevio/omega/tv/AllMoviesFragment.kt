/*
 * Configures the catalog screen by overriding CatalogFragment's four hooks with fixed presenter
 * constants and two identifier strings.
 */
package obmevio.omega.tv

import obmevio.omega.tv.presenter.CardPresenter

class AllMoviesFragment : CatalogFragment() {
    override fun label() = CardPresenter.YEAR

    override fun content() = CardPresenter.RATING

    override fun clazz() = "GRtou1sGQr-n88G1RkVxRQ"

    override fun next() = "UyaU-zOADSUZ-IXVnWhqig"
}
