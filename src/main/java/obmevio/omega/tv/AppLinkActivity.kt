/*
 * Handles deep-link intents by parsing the data Uri's path segments into a browse or playback
 * action, acting on it, and then finishing. onCreate passes the Uri to extractAction, which maps
 * the first segment to a BrowseAction or a PlaybackAction, and then dispatches on the action
 * string to browse or play. Browse only shows the subscription name in a toast. Play resolves a
 * Mem, preferring a stored channel movie, and opens VideoDetailsActivity. The two builder methods
 * write segments in the same order the parser reads them.
 */
package obmevio.omega.tv

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import obmevio.omega.model.Mem
import obmevio.omega.tv.utils.SharedPreferencesHelper

// Uri layout:
//
// mymemtv://app/playback/{channel}/{movie}/{position}
// mymemtv://app/browse/{subscription}
class AppLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.data
        // The !! throws a NullPointerException if the intent carries no data Uri, before the
        // empty-path check runs.
        Log.v(TAG, data!!.toString())
        if (data.pathSegments.isEmpty()) {
            Log.e(TAG, "Invalid uri $data")
            finish()
            return
        }
        val action = extractAction(data)
        when (action.action) {
            // The casts assume each action string matches the subclass that extractAction created
            // for that first segment.
            AppLinkAction.PLAYBACK -> play(action as PlaybackAction)
            AppLinkAction.BROWSE -> browse(action as BrowseAction)
            else -> throw RuntimeException("Invalid Action $action")
        }
    }

    private fun browse(action: BrowseAction) {
        Toast.makeText(this, action.subscriptionName, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun play(action: PlaybackAction) {
        // A position of -1 is DEFAULT_POSITION, which is set when the Uri has no fourth segment.
        if (action.position == -1L) {
            Log.d(
                TAG,
                "Playing program ${action.movieId} from channel ${action.channelId}"
            )
        } else {
            Log.d(
                TAG,
                "Continuing program ${action.movieId} from channel ${action.channelId} at time ${action.position}"
            )
        }
        // When the movie segment is missing, nothing is opened, but the activity still finishes.
        action.movieId?.let {
            var mem = Mem.of(it)
            // Prefer the stored movie of the channel when one has the same id
            action.channelId?.let { channelId ->
                for (movie in SharedPreferencesHelper.readMovies(this, channelId)) {
                    if (movie.id() == mem.id()) {
                        mem = movie
                        break
                    }
                }
            }
            VideoDetailsActivity.start(this, mem)
        }
        finish()
    }

    companion object {
        const val TAG = "AppLinkActivity"

        /**
         * Index 1 holds the subscription name for browse Uris and the channel id for playback
         * Uris.
         */
        private const val URI_INDEX_OPTION: Int = 0
        private const val URI_INDEX_CHANNEL: Int = 1
        private const val URI_INDEX_MOVIE: Int = 2
        private const val URI_INDEX_POSITION: Int = 3
        private const val SCHEMA_URI_PREFIX = "mymemtv://app/"
        private const val DEFAULT_POSITION = -1L

        private fun extractAction(uri: Uri): AppLinkAction {
            val segments = uri.pathSegments
            if (segments.isEmpty()) {
                throw IllegalArgumentException("No action found for uri $uri")
            }
            return when (segments[URI_INDEX_OPTION]) {
                AppLinkAction.BROWSE -> {
                    val subscription = segments.getOrNull(URI_INDEX_CHANNEL)
                    BrowseAction(subscription)
                }

                AppLinkAction.PLAYBACK -> {
                    // A missing segment gives null, while a non-numeric one makes toLong throw
                    // NumberFormatException. For example, playback/5/abc yields channel 5, movie
                    // "abc" and position -1.
                    val channelId = segments.getOrNull(URI_INDEX_CHANNEL)?.toLong()
                    val movieId = segments.getOrNull(URI_INDEX_MOVIE)
                    val position = segments.getOrNull(URI_INDEX_POSITION)?.toLong()
                        ?: DEFAULT_POSITION
                    PlaybackAction(channelId, movieId, position)
                }

                else -> {
                    throw IllegalArgumentException("No action found for uri $uri")
                }
            }
        }

        @JvmOverloads
        fun buildPlaybackUri(channelId: Long, movieId: String, position: Long = DEFAULT_POSITION): Uri {
            return Uri.parse(SCHEMA_URI_PREFIX + AppLinkAction.PLAYBACK).buildUpon()
                .appendPath(channelId.toString()).appendPath(movieId)
                .appendPath(position.toString()).build()
        }

        fun buildBrowseUri(subscriptionName: String): Uri {
            // appendPath encodes the name and pathSegments decodes it, so a name containing
            // slashes or spaces comes back as a single segment.
            return Uri.parse(SCHEMA_URI_PREFIX + AppLinkAction.BROWSE).buildUpon()
                .appendPath(subscriptionName)
                .build()
        }
    }
}
