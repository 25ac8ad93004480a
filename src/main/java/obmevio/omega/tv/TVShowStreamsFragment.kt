/*
 * A TVStreamsFragment variant that only changes the class key returned by clazz().
 */
package obmevio.omega.tv

class TVShowStreamsFragment : TVStreamsFragment() {
    override fun clazz() = "H7yPpQXhQ02eSQP9TJ8UtA";
}
