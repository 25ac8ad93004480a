/*
 * A labelled URL that turns protocol-relative links into https ones and renders as an HTML anchor.
 */
package obmevio.omega.pages.details

data class Link(
    val label: String,
    private val link: String
) {
    fun link(): String {
        return if (link.startsWith("//")) {
            "https:$link"
        } else {
            link
        }
    }

    fun html(): String {
        return "<a href=\"${link()}\">$label</a>"
    }
}
