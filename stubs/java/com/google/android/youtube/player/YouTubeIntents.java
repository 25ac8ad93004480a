// Stand-in for the YouTube Android Player API (not served here): YouTubeIntents, intents that hand
// a video to the YouTube app, with the members the app calls.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    /** True when an installed YouTube app takes the intent of createPlayVideoIntentWithOptions. */
    public static boolean canResolvePlayVideoIntentWithOptions(Context context) {
        Intent intent = createPlayVideoIntentWithOptions(context, "", false, false);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** Opens the video in the YouTube app, optionally full screen and closing when it ends. */
    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
                                                          boolean fullscreen, boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId))
                .setPackage(YOUTUBE_PACKAGE)
                .putExtra("force_fullscreen", fullscreen)
                .putExtra("finish_on_ended", finishOnEnd);
    }
}
