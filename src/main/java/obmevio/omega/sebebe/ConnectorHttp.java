/*
 * Sets up the shared OkHttp client and data cache, keeps a session's cookies across restarts, and
 * performs the login call. setup must run first. It creates the cache and stores the preferences.
 * It restores saved cookies into both the name map and the snapshot list, and builds the client
 * whose cookie jar, interceptor and DNS read this class's static state. The cookie jar keeps the
 * map and snapshot in step and writes them back to preferences whenever a cookie changes. connect
 * sends a whoami call with basic credentials through that client and hands each returned person
 * object to Person.onIAM and then to the caller's callback.
 */
package obmevio.omega.sebebe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import obmevio.omega.Json;
import obmevio.omega.SharedConfig;
import obmevio.omega.functions.Consumer;
import obmevio.omega.utils.Logs;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class ConnectorHttp {

    /**
     * Size limit of OkHttp's disk response cache, which setup creates under the sessions storage
     * directory.
     */
    private static final long CACHE_SIZE = 2 * 1024 * 1024; // 2 MiB

    public static final String COOKIES = "cookies";
    public static final String ACCOUNT = "account";
    public static final String TAG = "ConnectorHttp";

    /**
     * Seconds; setup applies them as the connect, write and read timeouts.
     */
    private static final int CONNECT_TIMEOUT = 15;
    private static final int WRITE_TIMEOUT = 15;
    private static final int READ_TIMEOUT = 15;

    static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Null until setup runs; connect dereferences it directly.
     */
    public static OkHttpClient client;
    /**
     * Created by setup; connect and both cleanupCache methods use it without a null check.
     */
    public static DataCache cache;

    /**
     * Keyed by cookie name only, so a cookie with the same name from another domain or path
     * replaces the stored one.
     */
    private static final Map<String, Cookie> cookiesMap = new HashMap<>();
    /**
     * Once the client exists this is replaced wholesale, not changed in place, because
     * loadForRequest hands this very list to OkHttp; volatile makes the new list visible to
     * request threads without locking.
     */
    private static volatile List<Cookie> cookies = new ArrayList<>(); // snapshot of cookiesMap values
    /**
     * Null until setup; storeAccount needs it set.
     */
    private static SharedPreferences pref;

    public static void setup(Context context, File sessionsStorage, SharedPreferences pref) {
        Log.i(TAG, "init OkHttpClient");

        ConnectorHttp.cache = new DataCache(context);
        ConnectorHttp.pref = pref;

        // Restored cookies go into both structures, so the first request already sends them and
        // later responses are compared against them.
        for (final Cookie cookie : restoreCookies(context, pref)) {
            Log.i(TAG, "cookie: " + cookie.name());

            ConnectorHttp.cookies.add(cookie);
            ConnectorHttp.cookiesMap.put(cookie.name(), cookie);
        }


        File cacheDirectory = new File(sessionsStorage, "OkHttpCache");
        // Lines from the logging interceptor go to the debug log under the tag "API".
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(msg -> Log.d("API", msg));

        client = new OkHttpClient.Builder()
                .cookieJar(new CookieJar() {
                    @Override
                    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Cookies from any other host are ignored, neither kept nor stored.
                        if (!"service.example".equals(url.host()) && !"192.168.3.22".equals(url.host())) return;

                        boolean changed = false;
                        for (final Cookie cookie : cookies) {
                            Cookie existing = cookiesMap.get(cookie.name());
                            if (existing == null) {
                                cookiesMap.put(cookie.name(), cookie);
                                changed = true;
                            }
                            else if (existing.expiresAt() != cookie.expiresAt() || !existing.value().equals(cookie.value())) {
                                cookiesMap.put(cookie.name(), cookie);
                                changed = true;
                            }
                        }

                        if (changed) {
                            ConnectorHttp.cookies = new ArrayList<>(cookiesMap.values());
                            // pref is set in setup before the client is built, so this check only
                            // matters if setup received null.
                            if (ConnectorHttp.pref != null) {
                                storeCookies(ConnectorHttp.pref, ConnectorHttp.cookies);
                            }
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) { return cookies; }
                })
                .connectionPool(new ConnectionPool(10, 1, TimeUnit.MINUTES))
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .cache(new Cache(cacheDirectory, CACHE_SIZE))
                .addInterceptor(loggingInterceptor)
                .addInterceptor(ConnectorHttp::toBackend)
                .dns(ConnectorHttp::lookup)
                .build();
    }

    /**
     * The system property obmevio.backend (e.g. http://127.0.0.1:8089) points the app's own hosts
     * (*.example) at a backend for local runs; without it requests go to the hosts as written.
     */
    private static Response toBackend(Interceptor.Chain chain) throws IOException {
        HttpUrl backend = backend(), url = chain.request().url();
        // Without a valid property, or for hosts outside the app's domain, the request passes
        // through untouched.
        if (backend == null || !url.host().endsWith(".example")) return chain.proceed(chain.request());
        // Host and path are kept; only scheme and port come from the backend URL, and lookup then
        // maps the host to the backend's address.
        HttpUrl local = url.newBuilder().scheme(backend.scheme()).port(backend.port()).build();
        return chain.proceed(chain.request().newBuilder().url(local).build());
    }

    private static List<InetAddress> lookup(String host) throws UnknownHostException {
        HttpUrl backend = backend();
        // With a backend set, every host ending in ".example" resolves to the backend host, so the
        // kept host name still reaches the local machine.
        return Dns.SYSTEM.lookup(backend != null && host.endsWith(".example") ? backend.host() : host);
    }

    private static HttpUrl backend() {
        String backend = System.getProperty("obmevio.backend");
        // Read on every request and lookup, so changing the property takes effect without
        // rebuilding the client; an unparsable value gives null and counts as unset.
        return backend == null ? null : HttpUrl.parse(backend);
    }

    private static void storeCookies(SharedPreferences pref, List<Cookie> cookies) {
        // Each cookie becomes one JSON object with every field restoreCookies reads back, and the
        // whole array is saved as one string under COOKIES.
        ArrayNode array = Json.INSTANCE.getMapper().createArrayNode();
        for (final Cookie cookie : cookies) {
            array.add(Json.INSTANCE.getMapper().createObjectNode()
                    .put("name", cookie.name())
                    .put("value", cookie.value())
                    .put("expiresAt", cookie.expiresAt())
                    .put("domain", cookie.domain())
                    .put("path", cookie.path())
                    .put("secure", cookie.secure())
                    .put("httpOnly", cookie.httpOnly()));
        }

        Log.i(TAG, "store cookies");
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(COOKIES, array.toString());
        // apply writes asynchronously, so the caller does not wait for disk.
        editor.apply();
    }

    /**
     * Depends on setup having set pref; saves Person's current JSON under ACCOUNT.
     */
    public static void storeAccount() {
        Log.i(TAG, "store person " + Person.json());

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(ACCOUNT, Person.json().toString());
        editor.apply();
    }

    private static String loadCookies(Context context, SharedPreferences pref) {
        Log.i(TAG, "load cookies");


        // Reading preferences may touch disk, so disk reads are allowed just for this read and
        // SharedConfig.load, and the previous policy is then restored.
        StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(policy)
                .permitDiskReads()
                .build());
        String cookies = pref.getString(COOKIES, null);

        SharedConfig.load();
        StrictMode.setThreadPolicy(policy);

        return cookies;
    }

    private static List<Cookie> restoreCookies(Context context, SharedPreferences pref) {
        String cookies = loadCookies(context, pref);
        // No saved cookies yields an empty list.
        if (cookies == null) return new ArrayList<>();

        List<Cookie> ret = new ArrayList<>();
        try {
            // Malformed JSON throws here, before any cookie is built, so the catch below leaves
            // the list empty.
            JsonNode tree = Json.INSTANCE.getMapper().readTree(cookies);
            for (JsonNode node : tree) {
                Cookie.Builder cookie = new Cookie.Builder()
                        .name(node.get("name").asText())
                        .value(node.get("value").asText())
                        .expiresAt(node.get("expiresAt").asLong())
                        .domain(node.get("domain").asText())
                        .path(node.get("path").asText());

                // The builder's secure() and httpOnly() take no argument and only switch the flag
                // on, so they are called only for true values.
                if (node.get("secure").asBoolean()) {
                    cookie.secure();
                }

                if (node.get("httpOnly").asBoolean()) {
                    cookie.httpOnly();
                }

                ret.add(cookie.build());
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static void connect(String email, String password,
                               String app, int version, String versionText,
                               String pushToken, Boolean isTest, Boolean isAnonymous,
                               Consumer<JsonNode> callback, Consumer<IOException> error) {
        Log.i(TAG, "connect: " + email);
        // The data cache is wiped before each login, so results cached before it are not served
        // afterwards.
        cache.cleanup();

        Function self = Function.call("whoami")
                .p("BuildConfig.APPLICATION_ID", app)
                .p("BuildConfig.VERSION_CODE", version)
                .p("BuildConfig.VERSION_NAME", versionText);
        // The test and anonymous flags are sent only when true; leaving them out stands for false.
        if (isTest) {
            self.p("BuildConfig.IS_TEST", true);
        }

        if (isAnonymous) {
            self.p("MHI4XsLTSM6haPVSdqNaWA", true);
        }

        // The push token is sent, inside a push endpoint address, only when present.
        if (pushToken != null) {
            self.p("7GOsRrd-RWqywh1BSvSLrg",
                    "https://fcm.googleapis.com/fcm/send/" + pushToken);
        }

        Request.Builder httpRequestBuilder = self.httpRequest();
        Locale locale = Locale.getDefault();
        // Accept-Language is the language alone or language-country, so language "en" with country
        // "US" gives "en-US"; an empty language sends no header.
        if (locale != null) {
            String language = locale.getLanguage();
            StringBuilder b = new StringBuilder(language);

            if (b.length() > 0) {
                String country = locale.getCountry();

                if (!country.isEmpty()) {
                    b.append("-").append(country);
                }

                if (b.length() > 0) {
                    httpRequestBuilder = httpRequestBuilder
                            .header("Accept-Language",
                                    b.toString());
                }
            }
        }

        // Credentials are added to this request only; the cookie jar keeps any cookies the
        // response sets.
        Request request = httpRequestBuilder
                .header("Authorization", Credentials.basic(email, password))
                .build();

        // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks below run off
        // the calling thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logs.e(this, e);

                if (error != null) {
                    error.accept(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For a non-success status the response is closed, the error consumer is told, and
                // the same exception is then thrown out of onResponse.
                if (!response.isSuccessful()) {
                    response.close();
                    IOException e = new IOException("Unexpected code " + response);

                    if (error != null) {
                        error.accept(e);
                    }

                    throw e;
                }

                ResponseBody body = response.body();
                if( body == null ) {
                    IOException e = new IOException("No Response body " + response);

                    if (error != null) {
                        error.accept(e);
                    }

                    throw e;
                }

                // string() reads the whole body into memory at once.
                String data = body.string();

                // Iterating an array visits its elements and iterating an object visits its field
                // values; non-object items are skipped, so each object item yields one callback.
                for (final JsonNode node : Json.INSTANCE.getMapper().readTree(data)) {
                    if (!node.isObject()) continue;

                    ObjectNode person = (ObjectNode) node;

                    // These two fields are flattened to their ID text when they arrive as nested
                    // objects.
                    fix(person, "sts9joMeT-i7bMx2IfLz2g");
                    fix(person, "q4iLKVYmSoibImJ_9kOqBQ");

                    // The anonymous flag echoes what this call sent, overwriting any value in the
                    // response.
                    person.put("MHI4XsLTSM6haPVSdqNaWA", isAnonymous);

                    // Person receives the object before the caller's callback runs.
                    Person.onIAM(person);

                    callback.accept(person);
                }
            }
        });
    }

    /**
     * Replaces an object-valued field with its "ID" text, so {"ID":"abc"} becomes "abc" and an
     * object without ID becomes "". A missing or non-object field is left as is.
     */
    private static void fix(ObjectNode person, String type) {
        JsonNode node = person.path(type);
        if (node.isObject()) {
            person.put(type, node.path("ID").asText());
        }
    }

    public static void cleanupCache() {
        cache.cleanup();
    }

    /**
     * Clears the data cache and Glide's memory cache on the calling thread, which Glide requires
     * to be the main thread, then clears Glide's disk cache on an AsyncTask thread.
     */
    public static void cleanupCache(Context context) {
        cache.cleanup();
        Glide.get(context).clearMemory();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Glide.get(context).clearDiskCache(); //Must be run in background
                return null;
            }
        }.execute();
    }

}
