/*
 * Sets CatalogFragment to one class id and next id, showing labels only.
 */
package obmevio.omega.tv

class SerialsByCountriesFragment : CatalogFragment() {

    override fun clazz(): String = "aRCfIBjVTvGU8MqqKbSshw"

    override fun next(): String = "28uirpvLARkvnAbcCEZfXQ"

    override fun isLabelOnly(): Boolean = true
}
