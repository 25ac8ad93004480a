/*
 * A TVStreamsFragment whose clazz() returns its own fixed class id.
 */
package obmevio.omega.tv

class DocumentaryStreamsFragment : TVStreamsFragment() {

  override fun clazz() = "FGzDpVpZRbSIDViAl3jgug"
}
