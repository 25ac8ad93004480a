/*
 * Keeps short-lived text state in two ways. The SQLite helper stores text rows under a UUID with a
 * text timestamp: put adds a row, and get reads the newest row for that UUID. When get is called
 * with once set, it also deletes every row for that UUID and any row older than two weeks. The
 * static Bundle helpers keep strings up to 4096 characters inline. Longer or forced values go to a
 * private file, and only its generated name is stored; get recognises that name by its length and
 * prefix and reads the file back.
 */
package obmevio.omega.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.provider.BaseColumns;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DataAppState extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "obmevioState.db";
    private static final int DATABASE_VERSION = 1;

    public static String TAG = "STATE";
    private static final String STATE_DATE = "state:date";

    /**
     * 1000*60*60*24*14 = 1,209,600,000, which still fits in an int before it is widened to long.
     */
    static long TWO_WEEKS = 1000 * 60 * 60 * 24 * 14; // 14 days in milliseconds

    /**
     * The timestamp is stored as "yyyy-MM-dd HH:mm:ss" text, which sorts as strings in the same
     * order as in time. That is what lets the DESC ordering in get and the "<" comparison in
     * cleanupOld work on plain text.
     */
    private static final String SQL_CREATE_APP_STATES = //
            "CREATE TABLE IF NOT EXISTS " + AppStates.TABLE + " (" //
                    + BaseColumns._ID + " integer PRIMARY KEY," //
                    + AppStates.COLUMN_ID + " text NOT NULL," //
                    + AppStates.COLUMN_DATA + " text NOT NULL," //
                    + AppStates.COLUMN_TIMESTAMP + " text NOT NULL" //
                    + " )";


    public DataAppState(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_APP_STATES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so all stored state is lost rather
        // than converted.
        migration(db);
    }

    private static final String SQL_DELETE_APP_STATES = "DROP TABLE IF EXISTS " + AppStates.TABLE;

    private void migration(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_APP_STATES);
        onCreate(db);
    }

    /**
     * Returns null when no row exists for the UUID, otherwise the data of the newest row.
     */
    public String get(UUID uid, boolean once) {
        String data;
        // Ordering by timestamp DESC with a limit of "1" picks the latest put. Several rows can
        // share a UUID because put always inserts and never replaces.
        Cursor cursor = readable().query(AppStates.TABLE, new String[]{AppStates.COLUMN_DATA, AppStates.COLUMN_TIMESTAMP, AppStates._ID}, AppStates.COLUMN_ID + "=?", new String[]{uid.toString()}, null, null, AppStates.COLUMN_TIMESTAMP + " DESC", "1");
        try {
            if (cursor.getCount() <= 0) return null;
            cursor.moveToNext();
            data = cursor.getString(0);
            // The data is already read from the cursor before the rows are deleted; the finally
            // block still closes the cursor on the early null return.
            if (once) cleanup(uid);
        } finally {
            cursor.close();
        }
        return data;
    }

    public long put(UUID uid, String data) {
        String now = now();
        ContentValues values = new ContentValues();
        values.put(AppStates.COLUMN_ID, uid.toString());
        values.put(AppStates.COLUMN_DATA, data);
        values.put(AppStates.COLUMN_TIMESTAMP, now);
        // Returns the new row id, or -1 when SQLite reports an insert error.
        return writable().insert(AppStates.TABLE, null, values);
    }

    private void cleanup(UUID id) {
        SQLiteDatabase db = writable();
        db.delete(AppStates.TABLE, AppStates.COLUMN_ID + "=?", new String[]{id.toString()});
        // Each consuming read also drops every entry older than two weeks, whatever its UUID.
        cleanupOld();
    }

    private void cleanupOld() {
        long now = System.currentTimeMillis();
        long old = now - TWO_WEEKS;
        String ts = dateFormat().format(new Date(old));
        SQLiteDatabase db = writable();
        db.delete(AppStates.TABLE, AppStates.COLUMN_TIMESTAMP + "<?", new String[]{ts});
    }


    private SQLiteDatabase writable() {
        return getWritableDatabase();
    }

    private SQLiteDatabase readable() {
        return getReadableDatabase();
    }

    private String now() {
        return dateFormat().format(new Date());
    }

    @SuppressWarnings("unused")
    private Date dateTime(String dateTime) {
        try {
            return dateFormat().parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }

    private SimpleDateFormat dateFormat() {
        // A new formatter on every call means no SimpleDateFormat instance is shared between
        // callers.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    // Large values are written to a private file and only the file name is kept in the bundle
    public static void put(Context c, Bundle state, String key, String data, boolean forceExternal) {
        // With forceExternal false, a 4096-character value stays in the bundle and a
        // 4097-character one goes to a file.
        if (!forceExternal && data.length() <= 4096) {
            state.putString(key, data);
            return;
        }

        String f = "state_" + UUID.randomUUID().toString() + ".data";
        // When the file write fails, the key is not set at all, so the matching get returns null.
        if (writeToFile(c, f, data)) state.putString(key, f);
    }

    public static String get(Context c, Bundle state, String key, boolean reset) {
        String v = state.getString(key);
        // "state_" (6) + a UUID string (36) + ".data" (5) gives 47, the exact length of the names
        // built by put. Any other stored string is returned unchanged.
        if (v != null && v.length() == 47 && v.startsWith("state_")) {
            try {
                String file = v;
                v = readFromFile(c, file);
                // With reset, the file is deleted after reading even if the read returned an empty
                // string.
                if (reset) c.deleteFile(file);
            } catch (Exception e) {
                Logs.e(TAG, e);
                return null;
            }
        }
        return v;
    }

    private static boolean writeToFile(Context c, String file, String data) {
        try {
            FileOutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE);
            // Uses the platform default charset, as the InputStreamReader in readFromFile does, so
            // a round trip on one device gives the same text back.
            out.write(data.getBytes());
            out.close();
            return true;
        } catch (IOException e) {
            Logs.e(TAG, e);
            return false;
        }
    }

    /**
     * Returns "" when the file cannot be opened or read; the error is logged here and not thrown.
     */
    private static String readFromFile(Context c, String file) {
        String result = "";
        try {
            InputStream inputStream = c.openFileInput(file);
            if (inputStream != null) {
                StringBuilder string = new StringBuilder();
                InputStreamReader inStream = new InputStreamReader(inputStream);
                BufferedReader buffreader = new BufferedReader(inStream);
                char[] chars = new char[8192];
                // read as written: the line endings stay as they are
                for (int n; (n = buffreader.read(chars)) > 0; ) string.append(chars, 0, n);
                inputStream.close();
                result = string.toString();
            }
        } catch (Exception e) {
            Logs.e(TAG, e);
        }

        return result;
    }

    /**
     * COLUMN_ID holds the UUID as text and is not unique. _ID from BaseColumns is the integer
     * primary key.
     */
    abstract static class AppStates implements BaseColumns {
        static final String TABLE = "appStates";
        static final String COLUMN_ID = "id";
        static final String COLUMN_DATA = "data";
        static final String COLUMN_TIMESTAMP = "timestamp";
    }
}
