package obmevio.omega.tv

/**
 * Action for playing back a TV program or movie.
 */
class PlaybackAction(
    /**
     * Returns the channel ID for the TV program.
     */
    val channelId: Long?,
    /**
     * Returns the movie ID for the TV program.
     */
    val movieId: String?,
    /**
     * Returns the playback position.
     */
    val position: Long
) : AppLinkAction("playback")
