// Stand-in for androidx.recommendation (not served here): ContentRecommendation, a home-screen
// recommendation (before API 26) posted as a plain notification, with the members the app calls.
package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

public final class ContentRecommendation {

    public static final int INTENT_TYPE_ACTIVITY = 1;
    public static final int INTENT_TYPE_BROADCAST = 2;
    public static final int INTENT_TYPE_SERVICE = 3;

    private final String mIdTag;
    private final String mTitle;
    private final String mText;
    private final int mBadgeIconId;
    private final Bitmap mContentImage;
    private final int mIntentType;
    private final Intent mIntent;
    private final int mRequestCode;
    private final Bundle mOptions;

    private ContentRecommendation(Builder b) {
        mIdTag = b.mIdTag;
        mTitle = b.mTitle;
        mText = b.mText;
        mBadgeIconId = b.mBadgeIconId;
        mContentImage = b.mContentImage;
        mIntentType = b.mIntentType;
        mIntent = b.mIntent;
        mRequestCode = b.mRequestCode;
        mOptions = b.mOptions;
    }

    public String getIdTag() {
        return mIdTag;
    }

    /** The notification that shows this recommendation. */
    public Notification getNotificationObject(Context context) {
        Notification.Builder builder = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(mTitle)
                .setContentText(mText)
                .setSmallIcon(mBadgeIconId)
                .setLargeIcon(mContentImage)
                .setLocalOnly(true)
                .setOngoing(true);
        if (mIntent != null) {
            int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent pi;
            if (mIntentType == INTENT_TYPE_BROADCAST) {
                pi = PendingIntent.getBroadcast(context, mRequestCode, mIntent, flags);
            } else if (mIntentType == INTENT_TYPE_SERVICE) {
                pi = PendingIntent.getService(context, mRequestCode, mIntent, flags);
            } else {
                pi = PendingIntent.getActivity(context, mRequestCode, mIntent, flags, mOptions);
            }
            builder.setContentIntent(pi);
        }
        return builder.build();
    }

    public static final class Builder {
        private String mIdTag;
        private String mTitle;
        private String mText;
        private int mBadgeIconId;
        private Bitmap mContentImage;
        private int mIntentType;
        private Intent mIntent;
        private int mRequestCode;
        private Bundle mOptions;

        public Builder setIdTag(String idTag) {
            mIdTag = idTag;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setText(String description) {
            mText = description;
            return this;
        }

        public Builder setBadgeIcon(int iconResourceId) {
            mBadgeIconId = iconResourceId;
            return this;
        }

        public Builder setContentImage(Bitmap image) {
            mContentImage = image;
            return this;
        }

        /**
         * Any intentType and a null intent are kept here: a null intent leaves the notification
         * without a content intent, and any type but broadcast or service starts an activity. The
         * library's builder throws for a null intent or for a type other than its three constants.
         */
        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            mIntentType = intentType;
            mIntent = intent;
            mRequestCode = requestCode;
            mOptions = options;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}
