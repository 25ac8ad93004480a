package obmevio.omega.pages.details

/**
 * Data and num default to empty and zero when only an id is known.
 */
data class Poster(
    val id: String,
    val data: String = "",
    val num: Int = 0
)
