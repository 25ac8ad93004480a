// Stand-in for androidx.tvprovider (not served here): ChannelLogoUtils, storing a channel's logo
// in the TV provider as a PNG.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.OutputStream;

public final class ChannelLogoUtils {

    private static final String TAG = "ChannelLogoUtils";

    private ChannelLogoUtils() {
    }

    /** Returns false when the provider takes no logo (e.g. no TV provider on the device). */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver()
                .openOutputStream(TvContractCompat.buildChannelLogoUri(channelId))) {
            if (out == null) return false;
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.i(TAG, "Failed to store the logo of channel " + channelId, e);
            return false;
        }
    }
}
