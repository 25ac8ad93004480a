/*
 * A master streams grid whose clazz is fixed to one value.
 */
package obmevio.omega.tv

class MoviesStreamsFragment : MasterStreamsFragment() {
    override fun clazz() = "GRtou1sGQr-n88G1RkVxRQ"
}
