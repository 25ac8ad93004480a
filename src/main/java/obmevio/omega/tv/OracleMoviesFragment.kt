/*
 * An OracleFragment whose clazz key, sent as the oracle request context, is fixed.
 */
package obmevio.omega.tv

class OracleMoviesFragment : OracleFragment() {
    override fun clazz(): String {
        return "GRtou1sGQr-n88G1RkVxRQ"
    }
}
