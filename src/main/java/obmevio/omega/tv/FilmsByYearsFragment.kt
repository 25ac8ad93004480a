/*
 * A label-only CatalogFragment for a third fixed next subject, with the same class id.
 */
package obmevio.omega.tv

class FilmsByYearsFragment : CatalogFragment() {
  override fun isLabelOnly() = true

  override fun next() = "V0DZewAuDiAfW7VTmujDQQ"

  override fun clazz() = "GRtou1sGQr-n88G1RkVxRQ"

}
