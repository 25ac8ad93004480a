/*
 * Finds a playable video id in a Mem and opens it in the YouTube app through YouTubeIntents.
 * firstId first checks a direct id field, but only for one fixed provider id. It then parses a
 * JSON string field of per-provider link lists and returns the first usable link. Both playYT
 * overloads return silently on a null context or id. Each logs an Analytics event named from the
 * type and that provider's C.name, then either starts the player or shows a short toast when no
 * app can handle the intent.
 */
package obmevio.omega.tv.utils

import android.content.Context
import android.widget.Toast
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.android.youtube.player.YouTubeIntents
import obmevio.common.Analytics
import obmevio.omega.Json
import obmevio.omega.model.C
import obmevio.omega.model.Mem

class Videos {
    companion object {
        private const val YOUTUBE_URL_PREFIX = "https://www.youtube.com/watch?v="

        /**
         * For the fixed provider id, a non-null direct string field wins over the links; other
         * providers, or a null field, go straight to the JSON links.
         */
        fun firstId(mem: Mem?, providerId: String): String? {
            if ("aMTe2jAyT2a24PtlVUTmSw" == providerId) {
                val youtubeId = mem?.string("uML2K8s1R5K5TTZswelsXQ")
                if (youtubeId != null) {
                    return youtubeId
                }
            }
            // A null mem or a missing links field ends with null.
            val json = mem?.string("2EQcwQHmQMWWr1ApR-UhoA") ?: return null

            // Any failure is swallowed and ends in null, such as JSON that is not an object, or a
            // provider with no entry, where get returns null.
            try {
                val videos = Json.unserialize(json) as ObjectNode?
                videos?.let { nodes ->
                    val videoIds = nodes.get(providerId).path("links")
                    // Links are tried in order: the first link that is not a watch URL is returned
                    // as it is, while a watch URL gives the id after the prefix.
                    for (videoId in videoIds) {
                        val videoIdText = videoId.asText(null) ?: continue
                        if (videoIdText.startsWith(YOUTUBE_URL_PREFIX)) {
                            val id = videoIdText.substring(YOUTUBE_URL_PREFIX.length).trim { it <= ' ' }
                            // A watch URL with nothing after the prefix is skipped and the next
                            // link is tried.
                            if (id.isNotEmpty()) {
                                return id
                            }
                        } else {
                            return videoIdText
                        }
                    }
                }
            } catch (e: Exception) {
                // eat
            }

            return null
        }

        fun playYT(
            activity: Context?,
            mem: Mem?,
            type: String
        ) {
            if (activity == null) {
                return
            }

            // Nothing is played or logged when no id is found.
            val videoId = firstId(mem, "aMTe2jAyT2a24PtlVUTmSw") ?: return

            // Checks that an installed app can take the play-with-options intent before starting
            // it, and falls back to a toast otherwise.
            if (YouTubeIntents.canResolvePlayVideoIntentWithOptions(activity)) {
                Analytics.logEvent("watch_tv_${type}_${C.name("aMTe2jAyT2a24PtlVUTmSw")}", mem?.id() ?: videoId)
                // The two true flags request fullscreen play and closing the player when the video
                // ends.
                activity.startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(activity, videoId, true, true))
            } else {
                Analytics.logEvent("fail_watch_tv_${type}_${C.name("aMTe2jAyT2a24PtlVUTmSw")}", mem?.id() ?: videoId)
                showError(activity)
            }
        }

        /**
         * Same flow for an id the caller already has, which is used as given and logged as the
         * event value.
         */
        fun playYT(
            activity: Context?,
            ytId: String?,
            type: String
        ) {
            if (activity == null) {
                return
            }

            if (ytId == null) {
                return
            }

            if (YouTubeIntents.canResolvePlayVideoIntentWithOptions(activity)) {
                Analytics.logEvent("watch_tv_${type}_${C.name("aMTe2jAyT2a24PtlVUTmSw")}", ytId)
                activity.startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(activity, ytId, true, true))
            } else {
                Analytics.logEvent("fail_watch_tv_${type}_${C.name("aMTe2jAyT2a24PtlVUTmSw")}", ytId)
                showError(activity)
            }
        }

        /**
         * Shown when no app can handle the play intent.
         */
        private fun showError(context: Context) {
            Toast.makeText(context, "fail to open YouTube", Toast.LENGTH_SHORT).show()
        }

    }
}
