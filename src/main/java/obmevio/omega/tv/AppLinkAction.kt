package obmevio.omega.tv

// Layout:
//
// Option: playback / browse
//
// Channel:
// Movie:
// Position:
//
// mymemtv://app/Option/Channel/Movie/Position

abstract class AppLinkAction constructor(
    val action: String,
) {
    /**
     * Values of the first path segment; AppLinkActivity dispatches on these.
     */
    companion object {
        const val BROWSE = "browse"
        const val PLAYBACK = "playback"
    }
}
