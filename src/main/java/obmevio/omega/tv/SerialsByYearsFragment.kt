/*
 * Sets CatalogFragment to one class id and next id, showing labels only.
 */
package obmevio.omega.tv

class SerialsByYearsFragment : CatalogFragment() {

    override fun clazz(): String = "aRCfIBjVTvGU8MqqKbSshw"

    override fun next(): String = "J0su4EP9Am4sWL5M9Rkegw"

    override fun isLabelOnly(): Boolean = true
}
