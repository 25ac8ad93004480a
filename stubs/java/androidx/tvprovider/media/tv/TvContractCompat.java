// Stand-in for androidx.tvprovider (not served here): TvContractCompat, the TV provider's uris and
// column names (the system's android.media.tv provider, a host feature) as the app calls them.
package androidx.tvprovider.media.tv;

import android.content.ContentUris;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

public final class TvContractCompat {

    public static final String AUTHORITY = "android.media.tv";

    private TvContractCompat() {
    }

    public static Uri buildChannelUri(long channelId) {
        return ContentUris.withAppendedId(Channels.CONTENT_URI, channelId);
    }

    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return ContentUris.withAppendedId(PreviewPrograms.CONTENT_URI, previewProgramId);
    }

    public static Uri buildChannelLogoUri(long channelId) {
        return Uri.withAppendedPath(buildChannelUri(channelId), "logo");
    }

    /** Asks the system to show the channel on the home screen (API 26 and up). */
    public static void requestChannelBrowsable(Context context, long channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            TvContract.requestChannelBrowsable(context, channelId);
        }
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channel");
        public static final String _ID = "_id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_DISPLAY_NAME = "display_name";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_BROWSABLE = "browsable";
        public static final String COLUMN_APP_LINK_INTENT_URI = "app_link_intent_uri";
        public static final String TYPE_PREVIEW = "TYPE_PREVIEW";

        private Channels() {
        }
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/preview_program");
        public static final String _ID = "_id";
        public static final String COLUMN_CHANNEL_ID = "channel_id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_SHORT_DESCRIPTION = "short_description";
        public static final String COLUMN_POSTER_ART_URI = "poster_art_uri";
        public static final String COLUMN_POSTER_ART_ASPECT_RATIO = "poster_art_aspect_ratio";
        public static final String COLUMN_INTENT_URI = "intent_uri";

        private PreviewPrograms() {
        }
    }
}
