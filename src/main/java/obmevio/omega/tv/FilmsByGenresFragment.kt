/*
 * A label-only CatalogFragment for another fixed next subject, with the same class id.
 */
package obmevio.omega.tv

class FilmsByGenresFragment : CatalogFragment() {
  override fun isLabelOnly() = true

  override fun next() = "4A5f-W5-BNwLLlX4AkuLiA"

  override fun clazz() = "GRtou1sGQr-n88G1RkVxRQ"

}
