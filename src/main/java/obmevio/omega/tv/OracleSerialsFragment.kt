/*
 * An OracleFragment whose clazz key, sent as the oracle request context, is fixed.
 */
package obmevio.omega.tv

class OracleSerialsFragment : OracleFragment() {
    override fun clazz(): String {
        return "aRCfIBjVTvGU8MqqKbSshw"
    }
}
