// Stand-in for androidx.tvprovider (not served here): Channel, one row of the TV provider's
// channel table, with the members the app calls.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class Channel {

    private final ContentValues mValues;

    private Channel(ContentValues values) {
        mValues = values;
    }

    public long getId() {
        Long id = mValues.getAsLong(TvContractCompat.Channels._ID);
        return id == null ? -1 : id;
    }

    public String getDisplayName() {
        return mValues.getAsString(TvContractCompat.Channels.COLUMN_DISPLAY_NAME);
    }

    public boolean isBrowsable() {
        Integer browsable = mValues.getAsInteger(TvContractCompat.Channels.COLUMN_BROWSABLE);
        return browsable != null && browsable == 1;
    }

    public ContentValues toContentValues() {
        return new ContentValues(mValues);
    }

    /** Reads the columns the cursor holds (the app's projections: id, display name, browsable). */
    public static Channel fromCursor(Cursor cursor) {
        // Only these four columns are read, so a cursor's other channel columns, such as type or
        // app link intent uri, are dropped; the library's fromCursor reads each channel column it
        // knows.
        ContentValues values = new ContentValues();
        int index;
        if ((index = cursor.getColumnIndex(TvContractCompat.Channels._ID)) >= 0 && !cursor.isNull(index)) {
            values.put(TvContractCompat.Channels._ID, cursor.getLong(index));
        }
        if ((index = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_DISPLAY_NAME)) >= 0 && !cursor.isNull(index)) {
            values.put(TvContractCompat.Channels.COLUMN_DISPLAY_NAME, cursor.getString(index));
        }
        if ((index = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_BROWSABLE)) >= 0 && !cursor.isNull(index)) {
            values.put(TvContractCompat.Channels.COLUMN_BROWSABLE, cursor.getInt(index));
        }
        if ((index = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_DESCRIPTION)) >= 0 && !cursor.isNull(index)) {
            values.put(TvContractCompat.Channels.COLUMN_DESCRIPTION, cursor.getString(index));
        }
        return new Channel(values);
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder setType(String type) {
            mValues.put(TvContractCompat.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            mValues.put(TvContractCompat.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setDescription(String description) {
            mValues.put(TvContractCompat.Channels.COLUMN_DESCRIPTION, description);
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            mValues.put(TvContractCompat.Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(mValues));
        }
    }
}
