/*
 * Restricts StreamsFragment to a single filter key, which subclasses such as TVShowStreamsFragment
 * inherit.
 */
package obmevio.omega.tv

open class TVStreamsFragment : StreamsFragment() {

    override fun filters() = listOf("FBUsW8FlRiCPKjAWoahy7A")
}
