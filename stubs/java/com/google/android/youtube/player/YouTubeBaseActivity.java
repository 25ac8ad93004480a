// Stand-in for the YouTube Android Player API (not served here): the activity base that hosts players.
package com.google.android.youtube.player;

import android.app.Activity;

/** A plain Activity; the stand-in players need nothing from their host. */
public class YouTubeBaseActivity extends Activity {
}
