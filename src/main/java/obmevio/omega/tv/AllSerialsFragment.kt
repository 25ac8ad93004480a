/*
 * Same shape as the movie catalog, with the YEAR label and RATING content but its own two
 * identifier strings.
 */
package obmevio.omega.tv

import obmevio.omega.tv.presenter.CardPresenter

class AllSerialsFragment : CatalogFragment() {
    override fun label() = CardPresenter.YEAR

    override fun content() = CardPresenter.RATING

    override fun clazz() = "aRCfIBjVTvGU8MqqKbSshw"

    override fun next() = "Iy1jYHBTAWsq-47K8pm3SA"
}
