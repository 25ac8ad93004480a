/*
 * Caches the text results of Function calls in SQLite, keyed by the call's JSON text and stamped
 * with the formatted local time. put inserts a new row for every result. check returns the newest
 * row's data for an identical call only if it is less than an hour old, and purges all older rows
 * when it finds a stale one. Any schema version change drops and recreates both tables, and
 * cleanup does the same on demand.
 */
package obmevio.omega.sebebe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataCache extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "obmevioCache.db";
    /**
     * Raising this makes onUpgrade drop every cached row, since upgrading only rebuilds the
     * tables.
     */
    private static final int DATABASE_VERSION = 3;
    public static final String TAG = "DataCache";

    /**
     * _ID comes from BaseColumns and names the "_id" column, here a 22-character text key.
     */
    private static final String SQL_CREATE_MEMS =
            "CREATE TABLE IF NOT EXISTS " + MemClm.TABLE + " (" +

                    MemClm._ID + " char(22) PRIMARY KEY," +
                    MemClm.COLUMN_FIELDS + " text NOT NULL," +
                    MemClm.COLUMN_JSON + " text NOT NULL," +
                    MemClm.COLUMN_TIMESTAMP + " text NOT NULL" +
                    " )";


    /**
     * integer PRIMARY KEY makes _id the rowid, which SQLite assigns on insert.
     */
    private static final String SQL_CREATE_FUNCTION_CALL =
            "CREATE TABLE IF NOT EXISTS " + FunctionCallClm.TABLE + " (" +

                    FunctionCallClm._ID + " integer PRIMARY KEY," +
                    FunctionCallClm.COLUMN_CALL + " text NOT NULL," +
                    FunctionCallClm.COLUMN_DATA + " text NOT NULL," +
                    FunctionCallClm.COLUMN_TIMESTAMP + " text NOT NULL" +
                    " )";

    private static final String SQL_DELETE_MEMS =
            "DROP TABLE IF EXISTS " + MemClm.TABLE;

    private static final String SQL_DELETE_FUNCTION_CALL =
            "DROP TABLE IF EXISTS " + FunctionCallClm.TABLE;

    public DataCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_MEMS);
        db.execSQL(SQL_CREATE_FUNCTION_CALL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: upgrading discards all cached data and recreates the tables.
        cleanup(db);
    }

    private void cleanup(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_MEMS);
        db.execSQL(SQL_DELETE_FUNCTION_CALL);
        // onCreate is reused, so creation and cleanup build identical tables.
        onCreate(db);
    }

    public void cleanup() {
        cleanup(writable());
    }

    public String check(Function call) {
        // The key is the call's JSON text, so only a textually identical call matches.
        return check(call.json().toString());
    }

    public String check(String call) {
        Cursor c = null;
        try {
            // Timestamps are ordered as text, which matches time order because the format puts the
            // year first and pads every field to a fixed width; limit 1 keeps only the newest
            // match.
            c = readable().query(
                    FunctionCallClm.TABLE,

                    new String[]{
                            FunctionCallClm.COLUMN_DATA,
                            FunctionCallClm.COLUMN_TIMESTAMP,

                            FunctionCallClm._ID,
                    },

                    FunctionCallClm.COLUMN_CALL + "=?",

                    new String[]{call},

                    null,
                    null,
                    FunctionCallClm.COLUMN_TIMESTAMP + " DESC",
                    "1"
                    );

            if (c.getCount() > 0) {
                // Fresh means stored within the last hour: a row stamped 10:00:00 is returned
                // until 11:00:00 and is stale afterwards.
                long threshold = System.currentTimeMillis() - HOUR;

                // With limit 1 this loop runs at most once.
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToNext();

                    String stringTimeStamp = c.getString(1);

                    Date timeStamp = dateTime(stringTimeStamp);
                    // An unparsable timestamp counts as stale.
                    if (timeStamp != null && timeStamp.getTime() >= threshold) {
                        return c.getString(0);
                    }

                    // Old cache is useless...
                    cleanupFunctionCalls();
                }
            }
        }
        catch (SQLiteException | IllegalStateException e){
            // Database errors are logged and treated as a miss.
            Log.e(TAG, "" + e.getMessage());
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        // null means no fresh entry was found.
        return null;
    }

    public long put(Function call, String data) {
        return put(call.json().toString(), data);
    }

    /**
     * Every put adds a row, even for a call already stored, and check then picks the newest. The
     * return value is the new row id, or -1 when the insert fails.
     */
    public long put(String call, String data) {
        String timeStamp = now();

        ContentValues values = new ContentValues();
        values.put(FunctionCallClm.COLUMN_CALL, call);
        values.put(FunctionCallClm.COLUMN_DATA, data);
        values.put(FunctionCallClm.COLUMN_TIMESTAMP, timeStamp);

        return writable().insert(FunctionCallClm.TABLE, null, values);
    }

    private void cleanupFunctionCalls() {
        // Deletes every row older than one hour across all calls, comparing timestamp strings as
        // text for the same reason as in check.
        long threshold = System.currentTimeMillis() - HOUR;
        String sThreshold = dateFormat().format(new Date(threshold));

        SQLiteDatabase db = writable();
        db.delete(
                FunctionCallClm.TABLE,
                FunctionCallClm.COLUMN_TIMESTAMP + "<?",
                new String[]{sThreshold});
    }

    private SQLiteDatabase writable() {
        return this.getWritableDatabase();
    }

    private SQLiteDatabase readable() {
        return this.getReadableDatabase();
    }

    /**
     * Column names for the call cache; _id comes from BaseColumns.
     */
    static abstract class FunctionCallClm implements BaseColumns {
        static final String TABLE = "functionCall";
        static final String COLUMN_CALL = "call";
        static final String COLUMN_DATA = "data";
        static final String COLUMN_TIMESTAMP = "timestamp";
    }

    /**
     * Column names for the mem table created in onCreate.
     */
    static abstract class MemClm implements BaseColumns {
        static final String TABLE = "mem";
        static final String COLUMN_JSON = "json";
        static final String COLUMN_FIELDS = "fields";
        static final String COLUMN_TIMESTAMP = "timestamp";
    }

    private String now() {
        return dateFormat().format(new Date());
    }

    private Date dateTime(String s) {
        try {
            return dateFormat().parse(s);
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US keeps
     * digits and separators fixed, so stored strings compare correctly. Times are in the default
     * time zone.
     */
    private SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    static long HOUR = 60L * 60 * 1000;

}
