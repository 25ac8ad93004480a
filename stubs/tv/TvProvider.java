// Stand-in for the Android TV system's TV provider (authority android.media.tv, the content provider
// behind TvContract's channels and preview programs), which Robolectric lacks: keeps in memory what
// is inserted, updated and deleted (a channel's logo in the cache folder) and answers queries, for
// the calls the app and the tvprovider stand-in make. register() installs it on a TV device, with the system's side of
// TvContract.requestChannelBrowsable: the home screen shows the channel (as a user who accepts).

package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TvProvider extends ContentProvider {
    private static final String CHANNEL = "channel", PROGRAM = "preview_program";

    /** Rows by table ("channel", "preview_program") and id, each with its _id. */
    private final Map<String, Map<Long, ContentValues>> tables = Map.of(CHANNEL, new LinkedHashMap<>(), PROGRAM, new LinkedHashMap<>());
    private long lastId;

    /** Registers the provider and the tv_input service that carries browsable requests to it. */
    public static TvProvider register() {
        TvProvider provider = Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        ITvInputManager service = (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                new Class<?>[]{ITvInputManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestChannelBrowsable")) {
                        ContentValues shown = new ContentValues();
                        shown.put(TvContract.Channels.COLUMN_BROWSABLE, 1);
                        provider.update((Uri) args[0], shown, null, null);
                    }
                    Class<?> type = method.getReturnType();
                    if (type == List.class) return new ArrayList<>();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return type == long.class ? (Object) 0L : null;
                });
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.TV_INPUT_SERVICE, new TvInputManager(service, 0));
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>();
        synchronized (this) {
            Map<Long, ContentValues> table = table(uri);
            if (id(uri) < 0) {
                for (ContentValues row : table.values()) rows.add(new ContentValues(row));
            } else if (table.containsKey(id(uri))) {
                rows.add(new ContentValues(table.get(id(uri))));
            }
        }
        Set<String> columns = new LinkedHashSet<>();
        if (projection != null) columns.addAll(List.of(projection));
        else for (ContentValues row : rows) columns.addAll(row.keySet());
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : rows) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) builder.add(row.get(column));
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row;
        synchronized (this) {
            Map<Long, ContentValues> table = table(uri);
            if (id(uri) >= 0) throw new IllegalArgumentException("insert into a row: " + uri);
            ContentValues stored = new ContentValues(values);
            stored.put(TvContract.BaseTvColumns._ID, ++lastId);
            // a new channel is not on the home screen until the system shows it
            if (table == tables.get(CHANNEL)) stored.put(TvContract.Channels.COLUMN_BROWSABLE, 0);
            table.put(lastId, stored);
            row = ContentUris.withAppendedId(uri, lastId);
        }
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        synchronized (this) {
            ContentValues row = table(uri).get(id(uri));
            if (row == null) return 0;
            row.putAll(values);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (this) {
            Map<Long, ContentValues> table = table(uri);
            if (table.remove(id(uri)) == null) return 0;
            // a channel's programs go with it
            if (table == tables.get(CHANNEL)) {
                tables.get(PROGRAM).values().removeIf(p -> p.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == id(uri));
                logo(id(uri)).delete();
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    /** channel/#/logo: the channel's logo, written by the app as a PNG. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !CHANNEL.equals(path.get(0)) || !"logo".equals(path.get(2))) {
            throw new FileNotFoundException(uri.toString());
        }
        synchronized (this) {
            if (!tables.get(CHANNEL).containsKey(Long.parseLong(path.get(1)))) throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(logo(Long.parseLong(path.get(1))), ParcelFileDescriptor.parseMode(mode));
    }

    private File logo(long channelId) {
        return new File(getContext().getCacheDir(), "tv-channel-logo-" + channelId + ".png");
    }

    /** The table a uri names: channel[/#] or preview_program[/#]. */
    private Map<Long, ContentValues> table(Uri uri) {
        List<String> path = uri.getPathSegments();
        Map<Long, ContentValues> table = path.isEmpty() ? null : tables.get(path.get(0));
        if (table == null || !TvContract.AUTHORITY.equals(uri.getAuthority())) throw new IllegalArgumentException("Unknown URI " + uri);
        return table;
    }

    /** The row id a uri names, or -1 for the whole table. */
    private static long id(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() > 2) throw new IllegalArgumentException("Unknown URI " + uri);
        return path.size() < 2 ? -1 : Long.parseLong(path.get(1));
    }
}
