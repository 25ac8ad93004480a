/*
 * Uses TVStreamsFragment as is, supplying only the fixed key returned from clazz().
 */
package obmevio.omega.tv

class AuthorsChannelsStreamsFragment : TVStreamsFragment() {
    override fun clazz(): String {
        return "k3r3ULXPRWGILGbg8ikwRA"
    }
}
