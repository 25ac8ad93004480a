/*
 * A label-only CatalogFragment for one fixed next subject, under the default class id.
 */
package obmevio.omega.tv

class FilmsByCountriesFragment : CatalogFragment() {
  override fun isLabelOnly() = true

  override fun next() = "q8BVNdgYDVccnw3DZ7eCnw"

  override fun clazz() = "GRtou1sGQr-n88G1RkVxRQ"

}
