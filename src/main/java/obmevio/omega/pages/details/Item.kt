/*
 * Three kinds of poster-list entries, each keyed by id with optional low- and high-resolution
 * image URIs.
 */
package obmevio.omega.pages.details

sealed class Item(val id: String) {
    class MainPoster(id: String, val lowRes: String?, val hiRes: String?) : Item(id)

    class Poster(id: String, val lowRes: String?, val hiRes: String?) : Item(id)

    class QRCode(id: String, val lowRes: String?, val hiRes: String?) : Item(id)
}
