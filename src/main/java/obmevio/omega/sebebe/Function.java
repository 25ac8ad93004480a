/*
 * Builds a JSON function-call envelope (an object whose single key is "$name" or "$$name" and
 * whose value is the parameter object) and posts the parameters over HTTP with OkHttp to a URL
 * made from the api segment and the function name. The fluent p(...) setters all write into
 * params, the same node nested inside obj, so json() always reflects them. http(...) first applies
 * the login gate, then a response cache consulted with this function; a hit is parsed on an
 * AsyncTask, a miss is enqueued, checked to be JSON, cached and processed on the OkHttp callback
 * thread. A WeakReference to a caller object stops callbacks once Helpers.isReferenceObjectDead
 * reports it dead.
 */
package obmevio.omega.sebebe;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import obmevio.omega.Json;
import obmevio.omega.UI;
import obmevio.omega.functions.Consumer;
import obmevio.omega.functions.Processor;
import obmevio.omega.utils.Helpers;
import obmevio.omega.utils.Logs;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Represents a function that can be called.
 * A function consists of a function name
 * and function parameters (a JSON object).
 * The api defaults to "data".
 */
public class Function {
    private static final String TAG = "function";

    /**
     * Uses the single "$" prefix and the "data" api; call("list") gives the envelope {"$list":{}}.
     */
    public static Function  call(String name) {
        return new Function("data", name, "$" + name);
    }

    /**
     * Uses the "$$" prefix; extractName strips either prefix, so name() is the same for call and
     * async.
     */
    public static Function  async(String name) {
        return new Function("data", name, "$$" + name);
    }

    public static Function  async(String api, String name) {
        return new Function(api, name, "$$" + name);
    }

    /**
     * Wraps an existing envelope, which must have exactly one field; see the constructor below.
     */
    public static Function  call(ObjectNode json) {
        return new Function(json);
    }

    final String api;
    final String name;
    ObjectNode obj;
    ObjectNode params;

    /**
     * params is the object created under key inside obj, so every write through params also
     * appears in json().
     */
    Function(String api, String name, String key) {
        this.api = api;
        this.name = name;
        this.obj = Json.INSTANCE.getMapper().createObjectNode();
        this.params = obj.putObject(key);
    }

    /**
     * Zero fields or more than one field both throw; the cast of the single value to ObjectNode
     * fails with ClassCastException if that value is not an object. The api is always "data" here.
     */
    Function(ObjectNode json) {
        this.api = "data";
        this.obj = json;
        Iterator<String> it = json.fieldNames();
        if (!it.hasNext())
            throw new RuntimeException("unsupported function call: "+json);
        String key = it.next();
        name = extractName(key);
        if (it.hasNext())
            throw new RuntimeException("unsupported function call: "+json);
        params = (ObjectNode) json.get(key);
    }

    /**
     * Keys of two characters or fewer are rejected, so "$a" and "ab" throw. "$$list" and "$list"
     * both give "list"; a key without a leading "$" is returned unchanged.
     */
    private String extractName(String key) {
        if (key == null || key.length() <= 2)
            throw new RuntimeException("illegal function call: "+key);

        String name;
        if (key.charAt(0) == '$') {
            name = key.charAt(1) == '$' ? key.substring(2) : key.substring(1);
        } else
            name = key;
        return name;
    }

    public String name() {
        return name;
    }

    public ObjectNode params() {
        return params;
    }

    /**
     * The given ids come first in their order, then existing entries not already present; the
     * LinkedHashSet drops duplicates. Existing ["b","c"] joined with "a","b" becomes
     * ["a","b","c"]. putArray replaces the old array.
     */
    public Function  join(String parName, String ... ids) {
        Set<String> set = new LinkedHashSet<>(ids.length);
        set.addAll(Arrays.asList(ids));
        JsonNode lst = params.path(parName);
        if (lst.isArray())
            for (JsonNode v: (ArrayNode) lst) {
            String id = v.asText(null);
            if (id != null) set.add(id);
        }
        ArrayNode arr = params.putArray(parName);
        for (String id: set) arr.add(id);
        return this;
    }

    public Function  p(String name, String value) {
        // A null value leaves any earlier entry under the name in place instead of removing it.
        if (value != null) params.put(name, value);
        return this;
    }

    public Function  p(String name, String ... values) {
        // putArray replaces whatever was stored under the name before.
        ArrayNode array = params.putArray(name);
        for (String value: values) array.add(value);
        return this;
    }

    public Function  p(String name, List<String> values) {
        // A null list changes nothing, unlike the varargs overload, which always writes an array.
        if (values == null) return this;
        ArrayNode array = params.putArray(name);
        for (String value: values) array.add(value);
        return this;
    }

    public Function  p(String name, JsonNode json) {
        params.set(name, json);
        return this;
    }

    public Function  p(String name, Function ... functions) {
        ArrayNode array = params.putArray(name);
        // Nests each function's whole envelope, prefix key included, not only its params.
        for (Function f: functions)
            array.add(f.json());
        return this;
    }

    public Function  p(String name, boolean value) {
        params.put(name, value);
        return this;
    }

    public Function  p(String name, int value) {
        params.put(name, value);
        return this;
    }

    public Function  country() {
        set("sts9joMeT-i7bMx2IfLz2g");
        return this;
    }

    public Function  language() {
        set("q4iLKVYmSoibImJ_9kOqBQ");
        return this;
    }

    /**
     * A text node is used directly; for an object node its "ID" field is used instead. If neither
     * yields text, as when the key is missing, nothing is put. {"ID":"k"} stored under id puts
     * "k".
     */
    private void set(String id) {
        JsonNode features = Person.json().path(id);
        String value = features.asText(null);
        if (value == null || features.isObject()) value = features.path("ID").asText(null);
        if (value != null) params.put(id, value);
    }

      /**
       * Only params, not the envelope, is sent as the POST body; the path is api/name.json, so
       * call("list") posts to data/list.json.
       */
      Request.Builder httpRequest() {
        Request.Builder builder = new Request.Builder()
                .url("https://service.example/"+api+"/" + name + ".json")
                .post(RequestBody.create(ConnectorHttp.JSON, params.toString()));
        return header(builder);
    }

    /**
     * Locale language "en" with country "us" gives "en-US"; an empty country gives "en-".
     */
    private Request.Builder header(Request.Builder builder) {
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String language = locale.getLanguage() + "-" + locale.getCountry().toUpperCase();
            builder.header("Accept-Language", language);
        }
        return builder;
    }

    /**
     * Returns the call without enqueuing it; no login gate and no cache are applied.
     */
    public Call  httpCall() {
        return ConnectorHttp.client.newCall(httpRequest().build());
    }

    public Call    http() {
        // Function.class stands in as the reference object; with no callbacks, a cached call only
        // fills the cache.
        return http(Function.class, true, null, null, null);
    }

    public Call    httpNoCache() {
        return http(Function.class, false, null, null, null);
    }

    public Call    httpWithClearCache() {
        // Empties the whole cache first; the fresh answer is not stored because cache is false.
        ConnectorHttp.cleanupCache();
        return http(Function.class, false, null, null, null);
    }

    public <R> Call    http(Object object, Processor<JsonNode, R> onAnswer, Consumer<R> onUI, Consumer<IOException> onFail) {
        return http(object, true, onAnswer, onUI, onFail);
    }

    public <R> Call    httpNoCache(Object object, Processor<JsonNode, R> onAnswer, Consumer<R> onUI, Consumer<IOException> onFail) {
        return http(object, false, onAnswer, onUI, onFail);
    }

    public <R> Call    httpWithClearCache(Object object, Processor<JsonNode, R> onAnswer, Consumer<R> onUI, Consumer<IOException> onFail) {
        ConnectorHttp.cleanupCache();
        return http(object, false, onAnswer, onUI, onFail);
    }

    /**
     * Returns null when login is started or when a cached answer is used, otherwise the enqueued
     * Call, which the caller may cancel. With cache true the cache is both read and written; with
     * false it is neither.
     */
    public <R> Call http(Object object, boolean cache, Processor<JsonNode, R> onAnswer, Consumer<R> onUI, Consumer<IOException> onFail) {
        // Without an authenticated person, no request is made and none of the callbacks ever runs.
        if (Person.disallowAnonymous && (Person.IAM == null || !Person.isAuthenticated())) {
            Logs.d(this, "start login procedure");
            Person.login();
            return null;
        }
        // A weak reference keeps a pending request from holding the caller object alive.
        final WeakReference<Object> ref = new WeakReference<>(object);

        if (cache) {
            String data = ConnectorHttp.cache.check(this);
            if (data != null) {
                Logs.d(this,"use cached data");
                processAsync(ref, data, onAnswer, onUI, onFail);
                return null;
            }
        }

        Call call = httpCall();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                Logs.e(this, ex);
                if (Helpers.isReferenceObjectDead(ref.get())) return;
                if (onFail != null) onFail.accept(ex);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Closing releases the connection; onFail hears of the status before the
                    // exception goes back to OkHttp.
                    response.close();
                    IOException cause = new IOException("Unexpected code " + response);
                    if (Helpers.isReferenceObjectDead(ref.get())) return;
                    if (onFail != null) onFail.accept(cause);
                    throw cause;
                }

                ResponseBody body = response.body();
                // A response without a body ends with no callback at all.
                if (body == null) return;
                String data = body.string();
                try {
                    // Parsing here only checks that the text is JSON; the tree is discarded and
                    // process parses it again.
                    Json.INSTANCE.getMapper().readTree(data);
                } catch (IOException ex) {
                    // an answer that is not JSON is not cached: the caller hears of it as a failure
                    if (!Helpers.isReferenceObjectDead(ref.get()) && onFail != null) onFail.accept(ex);
                    return;
                }

                // The cache is filled before the reference check, so a reply for a caller that is
                // gone still serves later calls.
                if (cache) ConnectorHttp.cache.put(Function.this, data);
                if (Helpers.isReferenceObjectDead(ref.get())) {
                    Logs.d(this,"isReferenceObjectDead: "+ref.get());
                    return;
                }
                process(data, onAnswer, onUI);
            }
        });
        return call;
    }

    /**
     * Iterating the parsed root visits each element of an array, or each field value of an object;
     * only the last onAnswer result is kept. For [a,b,c], onAnswer runs three times and onUI
     * receives the result for c, or null if onAnswer is null.
     */
    private <R> R process(String data, Processor<JsonNode, R> onAnswer, Consumer<R> onUI) throws IOException {
        R r = null;
        if (onAnswer != null)
            for (JsonNode answer: Json.INSTANCE.getMapper().readTree(data))
                r = onAnswer.process(answer);
        if (onUI != null) {
            R res = r;
            UI.dispatch(() -> onUI.accept(res));
        }
        return r;
    }

    /**
     * A cached answer is parsed off the calling thread, like a network answer.
     */
    private <R> void processAsync(WeakReference<Object> ref, String data, Processor<JsonNode, R> onAnswer, Consumer<R> onUI, Consumer<IOException> onFail) {
        new Function.BackgroundProcessing<R>(ref, data, onAnswer, onUI, onFail).execute();
    }

    public ObjectNode json() {
        return obj;
    }

    /**
     * Android runs doInBackground on a worker thread and onPostExecute on the main thread;
     * noErrorFlag is atomic because it is written on the first and read on the second.
     */
    static class BackgroundProcessing<R> extends AsyncTask<Void, Void, R> {
        final AtomicBoolean noErrorFlag = new AtomicBoolean(true);
        final WeakReference<Object> ref;
        final String data;
        final Processor<JsonNode, R> onAnswer;
        final Consumer<R> onUI;
        final Consumer<IOException> onFail;

        BackgroundProcessing(WeakReference<Object> ref, String data, Processor<JsonNode, R> onAnswer, Consumer<R> onUI, Consumer<IOException> onFail) {
            this.ref = ref;
            this.data = data;
            this.onAnswer = onAnswer;
            this.onUI = onUI;
            this.onFail = onFail;
        }

        @Override
        protected R doInBackground(Void... unused) {
            R r = null;
            if (onAnswer != null) {
                JsonNode json;
                try {
                    json = Json.INSTANCE.getMapper().readTree(data);
                } catch (IOException ex) {
                    Logs.e(this, ex);
                    if (onFail != null) onFail.accept(ex);
                    noErrorFlag.set(false);
                    return r;
                }
                for (JsonNode answer : json) {
                    if (Helpers.isReferenceObjectDead(ref.get())) return null;
                    r = onAnswer.process(answer);
                }
            }
            return r;
        }

        @Override
        protected void onPostExecute(R r) {
            if (onUI != null) {
                if (noErrorFlag.get()) {
                    if (Helpers.isReferenceObjectDead(ref.get())) return;
                    onUI.accept(r);
                }
            }
        }

    }
}
