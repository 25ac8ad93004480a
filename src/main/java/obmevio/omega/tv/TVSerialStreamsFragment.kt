/*
 * Supplies MasterStreamsFragment with the class key for its stream list.
 */
package obmevio.omega.tv

class TVSerialStreamsFragment : MasterStreamsFragment() {
    override fun clazz() = "aRCfIBjVTvGU8MqqKbSshw";
}
