// Stand-in for the app's backend (service.example, notes-service.example, server.example): JDK-only HTTP server on 127.0.0.1, data from data.json, state in memory.

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The app's backend as its code calls it (shared/notes/protocol.md), made up from data.json.
 * <ul>
 * <li>{@code POST /<api>/<name>.json} with a JSON object body: the function {@code name} from
 * {@link #functions} (service.example/data/.. and notes-service.example/data/.. alike). Answer: 200
 * and a JSON array; unknown function 404, bad JSON 400, no session where one is needed 401.</li>
 * <li>{@code POST /upload/avatar/} (server.example, multipart part {@code file}): the person's new
 * LABEL_VISUAL, served back by {@code GET .../visual/u/<key>.jpg}.</li>
 * <li>{@code GET /visual/.., /pics/.., /icons/..} (media.example): other pictures, plain placeholders
 * (see {@link #serveVisual}).</li>
 * </ul>
 * Identity: whoami reads {@code Authorization: Basic base64("firebase:" + token)} and sets the
 * session cookie; every other call knows the person by that cookie alone. Run alone with
 * {@code java stubs/server/StandInServer.java [port] [dataFile]}, or in-process through
 * {@link #start(int, Path)}, {@link #port()}, {@link #stop()}.
 */
public class StandInServer {
    // The app's keys (model/C.java).
    static final String ID = "ID", LABEL = "SeBoOFVlTXWzqIWlwlJWpQ", PLURAL = "MDIkpRjiTOmHCRw-ayBeKw",
            VISUAL = "J_idf4PaR7WBF8v-z2zaxA", CLASS = "6ZihyIJQQ02C_lbKklrVSw", PERCEPTION = "hd1OgVEIT4mm4H-8dbx_mw",
            PERCEPTION_SECURE = "VrreqOcnSS-QXy2GSybVuQ", TERMINAL = "VU60gBKwSPWa14xQXZM96A",
            SERIAL = "aRCfIBjVTvGU8MqqKbSshw", SEASON = "RjutpCrFSYaYnPXBr-8afg", COUNTRY = "sts9joMeT-i7bMx2IfLz2g",
            LANGUAGE = "q4iLKVYmSoibImJ_9kOqBQ", GENRES = "-RU3QjV4RmOs3ZRNRA76zQ", SUBTYPE = "TKplaP9CQ7iOc4xFFfYlAA",
            AGE = "-mjddhNxTZClVasMR627ig", SETTINGS = "t_zkn7BlRmW0pRSC3Itp5Q", ANONYMOUS = "MHI4XsLTSM6haPVSdqNaWA",
            PUSH = "7GOsRrd-RWqywh1BSvSLrg", FREE_VIDEO = "zlJv87kMS7SkO8m01tBqVQ", PREMIERE = "wpokcQiMQPG0C3JPiFTCQg",
            RELEASE = "f5VR4LA4QGaBfMvLX4Bodw", YEAR = "TluxwFsoTJ-4qHTm3K2yBA", VIEW = "WttaLvW-S0iMa8vyfByJbQ",
            VIEW_AREA = "jpCXXb14RkKDgNl7t7hWkw", RATING = "h8J4I1DeTc2RBZEc1J4jWg", FILM = "GRtou1sGQr-n88G1RkVxRQ",
            ORDERED = "hrMMsqCxT4qJUx4amNjb6g", UNORDERED = "M4Vto_MDTFiVy89eDvbIew", GENIUS = "ZsHel_uxQJif4-kYZSOPtg",
            EXCELLENT = "vvJ-DtlPQQmqNAOpianc2g", GOOD = "lbZqTtXhSYiczHmQvK_a1g",
            JUST_NOW = "vovxcusIQ1GFitk2RetgbA", LONG_AGO = "UP2UjQO4QvSnxGWQtgo4CA", HOF_A = "B-8gy0GWQDWpg4uzf09K0w",
            FREE_TO_WATCH = "CRl_ogmiS5mwNG7FqU1rdQ", DO_NOT_WANT = "HaSYuBBMTVG8lZSpJCZAEg", PROGRAM = "_XvSIZ5TTWSJtpQ4s0qzSA",
            FILM_LINKS = "2EQcwQHmQMWWr1ApR-UhoA";
    /** Perceptions that recommend an item to others. */
    static final Set<String> LIKED = Set.of(GENIUS, EXCELLENT, GOOD);
    /** Perceptions that say the item was seen (the others wish for it, flag it or hide it). */
    static final Set<String> SEEN = Set.of(GENIUS, EXCELLENT, GOOD, "iyALdKwoQ2-GimDhqCLhFA", "PHVDXVtRR-an1gR6h4qxMQ",
            "0BjJ-5vLRwiD72TCPMlPvQ", "iW4SqyzyTUijt6ielN55ow");
    /** The free watch providers (FILM_LINKS sources): free of YouTube, ivi, SPB TV and Megogo. */
    static final Set<String> FREE = Set.of("Yd2heDmQBP8G1JWg_AmNPg", "GXZVwPPtDsgMsdVZgTGYPA", "boFUEjelDTAbODE9oNd-PA",
            "lHmWTMcjA84_USqCuWdtXQ");
    /** Keys whose values are ids of other records: details answers them as {ID, LABEL, ..}. */
    static final Set<String> REF_KEYS = Set.of(CLASS, COUNTRY, LANGUAGE, GENRES, SUBTYPE, AGE, SERIAL, SEASON);
    /**
     * data.json sections: lists of records by ID; "items" are the catalogue (films, serials, TV
     * channels and their videos), "views" the kiosk's and the wishes' tabs, "filters" what
     * query-index's filters[] mean, "catalogs" the catalog's group roots, "trackers" the TV home
     * channels of tracker, "programs" the news programs of a news channel's videos.
     */
    static final List<String> SECTIONS = List.of("classes", "crafts", "countries", "languages", "genres", "ages",
            "options", "answers", "sources", "persons", "items", "views", "filters", "catalogs", "trackers", "programs");
    static final String COOKIE = "mneme_session";
    static final Pattern FN = Pattern.compile("^/[^/]+/([^/]+)\\.json$");
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** One backend function: the params of one call in, the answer array out. */
    interface Fn { List<Object> call(Call c); }

    /** An error answer: HTTP code and message (sent as [{"error": message}]). */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** One call: the exchange, its params object and the session's person (null without a session). */
    record Call(HttpExchange ex, Map<String, Object> p, Map<String, Object> session) {
        String str(String k) { return StandInServer.str(p.get(k)); }
        String need(String k) {
            String v = str(k);
            if (v == null) throw new Fail(400, "missing param " + k);
            return v;
        }
        Map<String, Object> person() {
            if (session == null) throw new Fail(401, "no session: call whoami first");
            return session;
        }
    }

    /** Function name to its method: add a function by writing one method and one line here. */
    final Map<String, Fn> functions = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
    final List<Map<String, Object>> items = new ArrayList<>(), views = new ArrayList<>();
    final Map<String, String> accounts = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> sessions = new HashMap<>();
    final Map<String, byte[]> visuals = new HashMap<>();
    final Map<String, Object> anonymous;
    final String defaultPerson;
    final SecureRandom random = new SecureRandom();
    long lastExpiry;
    int uploads;
    boolean verbose;
    HttpServer http;
    ExecutorService pool;

    StandInServer(Path data) throws IOException {
        String text = Files.readAllLines(data, UTF_8).stream()
                .filter(l -> !l.trim().startsWith("//")).collect(Collectors.joining("\n"));
        Map<String, Object> d = map(Json.parse(text));
        for (String section : SECTIONS)
            for (Object o : list(d.get(section))) {
                Map<String, Object> r = map(o);
                r.put("_kind", section);
                records.put(str(r.get(ID)), r);
                if (section.equals("items")) items.add(r);
                if (section.equals("views")) views.add(r);
            }
        map(d.get("accounts")).forEach((token, pid) -> accounts.put(token, str(pid)));
        anonymous = map(d.get("anonymous"));
        defaultPerson = str(d.get("defaultPerson"));
        functions.put("whoami", this::whoami);
        functions.put("registerForPush", this::registerForPush);
        functions.put("store", this::store);
        functions.put("details", this::details);
        functions.put("list_with_details", this::listWithDetails);
        functions.put("query-index", this::queryIndex);
        functions.put("tapped", this::tapped);
        functions.put("NewsFeed", this::newsFeed);
        functions.put("recommendations", this::recommendations);
        functions.put("perception_faces", this::perceptionFaces);
        functions.put("oracle", this::oracle);
        functions.put("similar", this::similar);
        functions.put("of_the_day", this::ofTheDay);
        functions.put("library-stream", this::libraryStream);
        functions.put("catalog", this::catalog);
        functions.put("search", this::search);
        functions.put("relations", this::relations);
        functions.put("list2", this::list2);
        functions.put("perception_set", this::perceptionSet);
        functions.put("perception_when", this::perceptionWhen);
        functions.put("perception_security", this::perceptionSecurity);
        functions.put("complain", this::complain);
        functions.put("list_stream", this::listStream);
        functions.put("index-stream", this::indexStream);
        functions.put("list_index", this::indexStream);
        functions.put("tracker", this::tracker);
        functions.put("notifications", this::notifications);
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with the records of the data file. */
    public static StandInServer start(int port, Path data) throws IOException {
        StandInServer s = new StandInServer(data);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:port", where the app's three hosts are to be sent. */
    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The record with this id as JSON, the server's own "_" keys included (_tapped, _push, ..); null if none. */
    public synchronized String dump(String id) {
        Map<String, Object> r = records.get(id);
        return r == null ? null : Json.write(r);
    }

    /** The names of the functions served. */
    public synchronized Set<String> functionNames() { return new TreeSet<>(functions.keySet()); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data.json");
        StandInServer s = start(port, data);
        s.verbose = true;
        System.out.println("stand-in server on " + s.url() + ", functions " + s.functionNames());
    }

    // ---------------------------------------------------------------- transport

    void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET") && path.matches("/(visual|pics|icons)/.*")) {
                serveVisual(ex, path);
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) throw new Fail(405, "POST only");
            Matcher down = FN.matcher(path);
            if (down.matches() && StandInServer.down.contains(down.group(1))) {
                Thread.sleep(500); // a part that is down answers late
                throw new Fail(503, down.group(1) + " is down");
            }
            synchronized (this) {
                Map<String, Object> person = sessions.get(cookie(ex));
                List<Object> out;
                if (path.startsWith("/upload/avatar")) out = upload(ex, body, person);
                else {
                    Matcher m = FN.matcher(path);
                    if (!m.matches()) throw new Fail(404, "no such path " + path);
                    Fn fn = functions.get(m.group(1));
                    if (fn == null) throw new Fail(404, "unknown function " + m.group(1));
                    Object params;
                    try {
                        params = body.length == 0 ? new LinkedHashMap<>() : Json.parse(new String(body, UTF_8));
                    } catch (IllegalArgumentException e) {
                        throw new Fail(400, "bad JSON: " + e.getMessage());
                    }
                    if (!(params instanceof Map)) throw new Fail(400, "the body must be a JSON object");
                    out = fn.call(new Call(ex, map(params), person));
                }
                answer = Json.write(out); // written inside the lock: answers share live records
            }
        } catch (Fail f) {
            code = f.code;
            answer = Json.write(List.of(obj("error", f.getMessage())));
        } catch (Exception e) {
            code = 500;
            answer = Json.write(List.of(obj("error", String.valueOf(e))));
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + code);
        send(ex, code, "application/json; charset=utf-8", answer.getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String t = c.trim();
                if (t.startsWith(COOKIE + "=")) return t.substring(COOKIE.length() + 1);
            }
        return null;
    }

    String newKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---------------------------------------------------------------- functions

    /** Signs in: a person for the token (or an anonymous one), a new session cookie, [person]. */
    List<Object> whoami(Call c) {
        String auth = c.ex().getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) throw new Fail(401, "whoami needs Authorization: Basic");
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail(401, "bad Authorization");
        }
        String token = credentials.substring(credentials.indexOf(':') + 1);
        if (token.isEmpty()) throw new Fail(401, "empty sign-in token");
        Map<String, Object> person;
        if (truthy(c.p().get(ANONYMOUS))) {
            person = obj(ID, "");
            person.putAll(anonymous);
            person.put(SETTINGS, new LinkedHashMap<>(map(anonymous.get(SETTINGS))));
        } else {
            // A token seen first is bound to the data file's default person.
            person = records.get(accounts.computeIfAbsent(token, t -> defaultPerson));
            if (person == null) throw new Fail(500, "no person for the token and no defaultPerson");
        }
        if (c.str(PUSH) != null) person.put(PUSH, c.str(PUSH));
        String key = newKey();
        sessions.put(key, person);
        // Each one expires later, or with sameExpiry when the first one does.
        if (!sameExpiry || lastExpiry == 0) lastExpiry = Math.max(Instant.now().getEpochSecond() + 30 * 86400, lastExpiry + 1);
        c.ex().getResponseHeaders().add("Set-Cookie", COOKIE + "=" + key + "; Path=/; HttpOnly; Expires="
                + HTTP_DATE.format(Instant.ofEpochSecond(lastExpiry)));
        return List.of(personView(person));
    }

    /** Records the push token (and installation) for the session's person; whoami then shows it. */
    List<Object> registerForPush(Call c) {
        Map<String, Object> p = c.person();
        String token = c.need("token"), installation = c.str("installation"), person = c.str("person");
        if (person != null && !person.equals(str(p.get(ID)))) throw new Fail(403, "person is not the session's");
        sub(p, "_push").put(installation != null ? installation : token,
                obj("token", token, "status", c.str("status"), "timestamp", System.currentTimeMillis()));
        p.put(PUSH, token);
        return List.of(obj(ID, p.get(ID), PUSH, token, "installation", installation, "status", c.str("status")));
    }

    /**
     * Changes the session's person: LABEL to the value; COUNTRY/LANGUAGE to the id in
     * [{ref:id}] (their .ISO follow); with identify=k, direction[k] = value (e.g. SETTINGS[k]);
     * any other direction to the value. Answers the person as whoami does.
     */
    List<Object> store(Call c) {
        Map<String, Object> p = c.person();
        String subject = c.str("subject"), dir = c.need("direction"), identify = c.str("identify");
        if (subject != null && !subject.equals(str(p.get(ID)))) throw new Fail(403, "subject is not the session's person");
        if (own(dir) || dir.equals(ID)) throw new Fail(400, "cannot store " + dir);
        Object value = c.p().get("value");
        if (identify != null) sub(p, dir).put(identify, value);
        else if (dir.equals(COUNTRY) || dir.equals(LANGUAGE)) {
            String id = refId(value);
            if (!records.containsKey(id)) throw new Fail(400, "unknown " + id);
            p.put(dir, id);
        } else if (value == null) p.remove(dir);
        else p.put(dir, value);
        return List.of(personView(p));
    }

    /** One full Mem of ref (fields by keys[], ids as {ID, LABEL}); record:true adds a tapped entry. */
    List<Object> details(Call c) {
        String ref = c.need("ref");
        Map<String, Object> rec = records.get(ref);
        if (rec == null) throw new Fail(404, "unknown ref " + ref);
        Map<String, Object> person = c.session();
        if (truthy(c.p().get("record")) && person != null) {
            List<Object> tapped = subList(person, "_tapped");
            tapped.removeIf(t -> ref.equals(map(t).get("ref")));
            tapped.add(0, obj("ref", ref, "timestamp", System.currentTimeMillis(), "referral", c.str("referral")));
        }
        return List.of(detailView(rec, keys(c.p().get("keys")), person));
    }

    /**
     * The views of a subject (kiosk: subject VIEW): views whose CLASS holds the subject and whose
     * area ids (VIEW_AREA "a;b[;!]" less "!") all occur in direction ("a;b;c" strings, or arrays
     * and objects holding them), e.g. the kiosk's and the wishes' tabs. Answer: [{ID: subject,
     * LABEL, inside: [views]}]. Subject HOF_A answers the caller's items instead (instances).
     */
    List<Object> listWithDetails(Call c) {
        String subject = c.need("subject");
        if (subject.equals(HOF_A)) return instances(c, subject);
        Set<String> direction = new LinkedHashSet<>();
        collectIds(c.p().get("direction"), direction);
        List<Object> inside = new ArrayList<>();
        for (Map<String, Object> v : views) {
            if (!strings(v.get(CLASS)).contains(subject)) continue;
            Set<String> area = new LinkedHashSet<>();
            collectIds(v.get(VIEW_AREA), area);
            if (!direction.isEmpty() && !direction.containsAll(area)) continue;
            inside.add(pub(v));
        }
        if (truthy(c.p().get("descending"))) Collections.reverse(inside);
        Map<String, Object> head = ref(subject);
        head.put("inside", inside);
        return List.of(head);
    }

    /**
     * Catalogue items matching every id of prefix[] (class, genre, country of make, serial or
     * channel, ...; the caller's country/language ids are not filters: all is offered everywhere)
     * and passing filters[] (passes), less what the caller hid (hidden), ordered by the value
     * under type (PREMIERE by default; numbers and ratings by number), descending if asked; paged
     * by limit/from. from_date, till_date and content-providers are not applied.
     */
    List<Object> queryIndex(Call c) {
        String type = Objects.requireNonNullElse(c.str("type"), PREMIERE);
        List<String> prefix = strings(c.p().get("prefix")), filters = strings(c.p().get("filters"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> r : items) if (matches(r, prefix) && passes(r, filters) && !hidden(c.session(), r)) hits.add(r);
        Comparator<Map<String, Object>> order = (a, b) -> compareKeys(sortKey(a.get(type)), sortKey(b.get(type)));
        hits.sort(truthy(c.p().get("descending")) ? order.reversed() : order);
        List<String> keys = keys(c.p().get("details"));
        return page(hits, c, r -> itemView(r, keys, c.session()));
    }

    /**
     * list_with_details of HOF_A: the caller's items by {$instance: {ids: [class, option]}}
     * directions, of that class and perceived with that option (REWATCH: flagged), passing
     * filters[], by perception time (descending: newest first). A page of them as list_stream
     * gives them, then {ID: subject, inside: the same items} for callers that read the list whole
     * (the wishes), then TERMINAL/till.
     */
    List<Object> instances(Call c, String subject) {
        Map<String, Object> me = c.person();
        List<List<String>> pairs = new ArrayList<>();
        for (Object d : list(c.p().get("direction")))
            map(d).forEach((k, v) -> { if (k.endsWith("instance")) pairs.add(strings(map(v).get("ids"))); });
        Map<String, Map<String, Object>> mine = perceived(me);
        Map<String, Object> flags = map(me.get("_rewatch"));
        List<String> filters = strings(c.p().get("filters"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> r : items) {
            String id = str(r.get(ID));
            Object option = mine.getOrDefault(id, Map.of()).get("ref");
            if (pairs.stream().anyMatch(p -> p.size() == 2 && strings(r.get(CLASS)).contains(p.get(0))
                    && (p.get(1).equals(REWATCH) ? truthy(flags.get(id)) : p.get(1).equals(option))) && passes(r, filters)) hits.add(r);
        }
        List<Object> out = perceivedPage(hits, c, me);
        Map<String, Object> head = ref(subject);
        head.put("inside", out.stream().filter(e -> truthy(map(e).get("isItem"))).toList());
        out.add(out.size() - 1, head);
        return out;
    }

    /** What the session's person opened in details (record:true), newest first, with the tap time. */
    List<Object> tapped(Call c) {
        Map<String, Object> person = c.person();
        String clazz = c.str("class");
        List<Map<String, Object>> hits = new ArrayList<>();
        Map<Object, Object> when = new HashMap<>();
        for (Object o : list(person.get("_tapped"))) {
            Map<String, Object> r = records.get(str(map(o).get("ref")));
            if (r == null || (clazz != null && !strings(r.get(CLASS)).contains(clazz))) continue;
            hits.add(r);
            when.put(r.get(ID), map(o).get("timestamp"));
        }
        List<String> keys = keys(c.p().get("details"));
        return page(hits, c, r -> {
            Map<String, Object> v = itemView(r, keys, person);
            v.put("timestamp", when.get(r.get(ID)));
            return v;
        });
    }

    /**
     * Perception events {ob, su, pe, wh, ti}, newest first: my:true those of person (default the
     * session's), else everyone's but that person's (the news of the others).
     */
    List<Object> newsFeed(Call c) {
        String pid = c.str("person");
        Map<String, Object> me = c.session(), who = pid == null || pid.isEmpty() ? me : records.get(pid);
        if (who == null && (truthy(c.p().get("my")) || pid != null))
            throw pid == null ? new Fail(401, "no session: call whoami first") : new Fail(404, "unknown person " + pid);
        List<Map<String, Object>> persons = truthy(c.p().get("my")) ? List.of(who) : others(who);
        return feedPage(events(persons), c, me);
    }

    /**
     * What the others liked (GENIUS, EXCELLENT, GOOD) of class context that the caller has not
     * perceived (a wish aside): {ob, su, pe, wh, ti}, the newest one per item, newest first.
     */
    List<Object> recommendations(Call c) {
        Map<String, Object> me = c.person();
        String context = c.str("context");
        Map<String, Map<String, Object>> mine = perceived(me);
        Map<Object, Map<String, Object>> hits = new LinkedHashMap<>();
        for (Map<String, Object> e : events(others(me))) {
            String ob = str(e.get("ob"));
            if (LIKED.contains(str(e.get("pe"))) && !seen(mine, ob)
                    && (context == null || strings(records.get(ob).get(CLASS)).contains(context))) hits.putIfAbsent(ob, e);
        }
        return feedPage(new ArrayList<>(hits.values()), c, me);
    }

    /**
     * Faces {fa, ref, pe, wh, ti, s, r}: with object, the other persons who perceived it and how;
     * without, every person with perceptions (the caller first) and their latest perception. s: the
     * items both they and the caller perceived; r: the items they liked that the caller has not seen.
     */
    List<Object> perceptionFaces(Call c) {
        Map<String, Object> me = c.session();
        String object = c.str("object");
        Map<String, Map<String, Object>> mine = perceived(me);
        List<Map<String, Object>> persons = new ArrayList<>();
        if (object == null && me != null && !str(me.get(ID)).isEmpty()) persons.add(me);
        persons.addAll(others(me));
        List<Map<String, Object>> faces = new ArrayList<>();
        for (Map<String, Object> u : persons) {
            Map<String, Map<String, Object>> theirs = perceived(u);
            Map<String, Object> e = object != null ? theirs.get(object) : theirs.values().stream()
                    .max(Comparator.comparingLong(x -> (Long) x.get("ti"))).orElse(Map.of());
            if (e == null) continue;
            long s = theirs.keySet().stream().filter(mine::containsKey).count();
            long r = theirs.entrySet().stream().filter(x -> LIKED.contains(str(x.getValue().get("ref"))) && !seen(mine, x.getKey())).count();
            faces.add(obj("fa", u.get(ID), "ref", u.get(ID), "pe", e.get("ref"), "wh", e.get("wh"), "ti", e.get("ti"), "s", s, "r", r));
        }
        return feedPage(faces, c, me);
    }

    /**
     * Suggestions of class context (default films) the caller has not seen, scored by what they
     * share with the items the caller liked (a genre 1, a person 2; GENIUS/EXCELLENT count twice),
     * best first, at most limit. Answer: the pool of the suggestions, {baseOn: [liked ids]},
     * {isBest: true, ORDERED: [{ref}]} for scores of at least half the top one, {isBest: false,
     * ORDERED: the other scored ones, UNORDERED: the unscored ones}, TERMINAL (one page).
     */
    List<Object> oracle(Call c) {
        Map<String, Object> me = c.session();
        String context = Objects.requireNonNullElse(c.str("context"), FILM);
        Map<String, Map<String, Object>> mine = perceived(me);
        Map<String, Integer> liked = new LinkedHashMap<>();
        mine.forEach((id, e) -> {
            if (LIKED.contains(str(e.get("ref"))) && records.containsKey(id)) liked.put(id, GOOD.equals(e.get("ref")) ? 1 : 2);
        });
        List<Object> out = suggestions(c, liked, items.stream()
                .filter(r -> strings(r.get(CLASS)).contains(context) && !seen(mine, str(r.get(ID)))).toList(), me);
        out.add(out.size() - 3, obj("baseOn", new ArrayList<>(liked.keySet())));
        return out;
    }

    /** What is like subject, as oracle answers it but based on the subject alone: items of its class, scored by what they share with it. */
    List<Object> similar(Call c) {
        Map<String, Object> s = subjectRecord(c, "subject");
        String clazz = strings(s.get(CLASS)).stream().findFirst().orElse("");
        return suggestions(c, Map.of(str(s.get(ID)), 1), items.stream()
                .filter(r -> r != s && strings(r.get(CLASS)).contains(clazz) && !hidden(c.session(), r)).toList(), c.session());
    }

    /**
     * The candidates scored by what they share with the base items (a genre 1, a person 2, times
     * the base's weight), best first, at most limit: the pool, {isBest: true, ORDERED: [{ref}]}
     * for scores of at least half the top one, {isBest: false, ORDERED: the other scored ones,
     * UNORDERED: the unscored ones}, TERMINAL.
     */
    List<Object> suggestions(Call c, Map<String, Integer> base, List<Map<String, Object>> candidates, Map<String, Object> me) {
        Map<Map<String, Object>, Integer> score = new HashMap<>();
        for (Map<String, Object> r : candidates) {
            int n = 0;
            for (Map.Entry<String, Integer> l : base.entrySet()) {
                Map<String, Object> o = records.get(l.getKey());
                n += l.getValue() * (common(r.get(GENRES), o.get(GENRES)) + 2 * common(r.get("_relations"), o.get("_relations")));
            }
            score.put(r, n);
        }
        List<Map<String, Object>> ranked = new ArrayList<>(score.keySet());
        ranked.sort(Comparator.<Map<String, Object>>comparingInt(score::get)
                .thenComparing((a, b) -> compareKeys(sortKey(a.get(RATING)), sortKey(b.get(RATING)))).reversed());
        ranked = ranked.subList(0, Math.min(Math.max(1, intParam(c.p().get("limit"), 50)), ranked.size()));
        int top = ranked.isEmpty() ? 0 : score.get(ranked.get(0));
        List<Object> best = new ArrayList<>(), other = new ArrayList<>(), none = new ArrayList<>();
        for (Map<String, Object> r : ranked)
            (score.get(r) == 0 ? none : 2 * score.get(r) >= top ? best : other).add(obj("ref", r.get(ID)));
        List<Object> out = pool(ranked.stream().map(r -> str(r.get(ID))).toList(), c, me);
        out.add(obj("isBest", true, ORDERED, best));
        out.add(obj("isBest", false, ORDERED, other, UNORDERED, none));
        out.add(obj(ID, TERMINAL));
        return out;
    }

    /**
     * Items of class context (default films) whose premiere day of the year is nearest to date
     * (yyyy-MM-dd, default today), ties by rating: isItem items with "info" lines (the premiere,
     * the genres, the rating); paged by limit/from.
     */
    List<Object> ofTheDay(Call c) {
        String context = Objects.requireNonNullElse(c.str("context"), FILM), d = c.str("date");
        LocalDate day;
        try {
            day = d == null ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse(d);
        } catch (RuntimeException e) {
            throw new Fail(400, "bad date " + d);
        }
        Map<Map<String, Object>, Integer> distance = new HashMap<>();
        for (Map<String, Object> r : items) {
            if (!strings(r.get(CLASS)).contains(context) || str(r.get(PREMIERE)) == null || timestamp(r) == 0) continue;
            LocalDate p = Instant.ofEpochMilli(timestamp(r)).atZone(ZoneOffset.UTC).toLocalDate();
            int diff = Math.abs(p.withYear(day.getYear()).getDayOfYear() - day.getDayOfYear());
            distance.put(r, Math.min(diff, 365 - diff));
        }
        List<Map<String, Object>> hits = new ArrayList<>(distance.keySet());
        hits.sort(Comparator.<Map<String, Object>>comparingInt(distance::get)
                .thenComparing((a, b) -> compareKeys(sortKey(b.get(RATING)), sortKey(a.get(RATING)))));
        List<String> keys = keys(c.p().get("details"));
        return page(hits, c, r -> {
            LocalDate p = Instant.ofEpochMilli(timestamp(r)).atZone(ZoneOffset.UTC).toLocalDate();
            int years = day.getYear() - p.getYear();
            List<Object> info = new ArrayList<>();
            info.add(distance.get(r) == 0 && years > 0 ? "Premiere " + years + (years == 1 ? " year" : " years") + " ago today"
                    : "Premiere " + DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.US).format(p));
            String genres = strings(r.get(GENRES)).stream().map(g -> str(ref(g).get(LABEL))).filter(Objects::nonNull).collect(Collectors.joining(", "));
            if (!genres.isEmpty()) info.add(genres);
            if (sortKey(r.get(RATING)) instanceof Double x) info.add("Rating " + x);
            Map<String, Object> v = itemView(r, keys, c.session());
            v.put("info", info);
            return v;
        });
    }

    /**
     * The items person (default the caller) perceived, of class context, with perceptions among
     * levels[] (all when absent), newest perception first: pool (classes, serials, the options),
     * isItem items with PERCEPTION {personId: optionId}, TERMINAL/till.
     */
    List<Object> libraryStream(Call c) {
        String pid = c.str("person"), context = c.str("context");
        Map<String, Object> who = pid == null || pid.isEmpty() ? c.person() : records.get(pid);
        if (who == null) throw new Fail(404, "unknown person " + pid);
        List<String> levels = strings(c.p().get("levels"));
        Map<String, Map<String, Object>> theirs = perceived(who);
        List<Map<String, Object>> hits = new ArrayList<>();
        Set<String> options = new LinkedHashSet<>();
        theirs.entrySet().stream().sorted(Comparator.comparingLong(e -> -(Long) e.getValue().get("ti"))).forEach(e -> {
            Map<String, Object> r = records.get(e.getKey());
            String option = str(e.getValue().get("ref"));
            if (r == null || !"items".equals(r.get("_kind")) || (!levels.isEmpty() && !levels.contains(option))
                    || (context != null && !strings(r.get(CLASS)).contains(context))) return;
            hits.add(r);
            options.add(option);
        });
        List<String> keys = keys(c.p().get("details"));
        List<Object> out = page(hits, c, r -> {
            Map<String, Object> v = itemView(r, keys, who);
            v.put(PERCEPTION, obj(str(who.get(ID)), theirs.get(str(r.get(ID))).get("ref")));
            return v;
        });
        out.addAll(0, pool(options, c, who));
        return out;
    }

    // ---------------------------------------------------------------- catalog, search, relations, perceptions

    static final String REWATCH = "hHb2SovsQdWSRyJ6MD23Dw", GARBAGE = "f-349JdnSjCgmJeiPVMpBQ";

    /** The ids a record holds under its id keys (class, genres, countries, serial or channel, ...). */
    static Set<String> facets(Map<String, Object> r) {
        Set<String> f = new HashSet<>();
        for (String k : REF_KEYS) f.addAll(strings(r.get(k)));
        return f;
    }

    /**
     * Catalogue of class house (default films); type FREE_TO_WATCH keeps the free items (free).
     * Without subject (or with the house): one isItem node {label, plural, next} per genre and
     * country of those items, next its id (with the free type "FREE_TO_WATCH;id", so the level
     * below stays free). With a group root of data's "catalogs" (TV by years, countries, genres):
     * one node per value of the root's _by key among those items, next the value's id, or
     * "root;value" for a plain value such as a year. With another subject (ids joined by ';'):
     * {subject} and the items meeting every part: FREE_TO_WATCH free, "root;value" that value,
     * any other id held (facets). Paged (TERMINAL/till); an unknown id is 404.
     */
    List<Object> catalog(Call c) {
        String house = Objects.requireNonNullElse(c.str("house"), FILM), subject = c.str("subject");
        boolean onlyFree = FREE_TO_WATCH.equals(c.str("type"));
        List<Map<String, Object>> inHouse = items.stream()
                .filter(r -> strings(r.get(CLASS)).contains(house) && (!onlyFree || free(r))).toList();
        Map<String, Object> root = records.getOrDefault(Objects.requireNonNullElse(subject, ""), Map.of());
        if (!"catalogs".equals(root.get("_kind"))) root = Map.of();
        if (subject != null && !subject.equals(house) && root.isEmpty()) {
            List<Predicate<Map<String, Object>>> tests = new ArrayList<>();
            String[] parts = subject.split(";");
            for (int i = 0; i < parts.length; i++) {
                String id = parts[i];
                Map<String, Object> part = records.get(id);
                if (id.equals(FREE_TO_WATCH)) tests.add(StandInServer::free);
                else if (part != null && "catalogs".equals(part.get("_kind")) && i + 1 < parts.length) {
                    String by = str(part.get("_by")), value = parts[++i];
                    tests.add(r -> strings(r.get(by)).contains(value));
                } else if (part != null) tests.add(r -> facets(r).contains(id));
                else throw new Fail(404, "unknown subject " + subject);
            }
            List<String> keys = keys(c.p().get("details"));
            List<Object> out = page(inHouse.stream().filter(r -> tests.stream().allMatch(t -> t.test(r))).toList(), c,
                    r -> itemView(r, keys, c.session()));
            out.add(0, obj("subject", subject));
            return out;
        }
        List<String> by = root.isEmpty() ? List.of(GENRES, COUNTRY) : List.of(str(root.get("_by")));
        Set<String> values = new LinkedHashSet<>();
        for (String k : by) for (Map<String, Object> r : inHouse) values.addAll(strings(r.get(k)));
        List<String> sorted = new ArrayList<>(values);
        if (sorted.stream().noneMatch(records::containsKey)) sorted.sort(Comparator.reverseOrder()); // years, newest first
        String prefix = onlyFree ? FREE_TO_WATCH + ";" : "";
        List<Map<String, Object>> nodes = sorted.stream().map(v -> records.containsKey(v) ? ref(v)
                : obj(ID, subject + ";" + v, LABEL, v)).toList();
        List<Object> out = page(nodes, c, g -> {
            Map<String, Object> v = new LinkedHashMap<>(g);
            v.put("isItem", true);
            v.put("next", prefix + g.get(ID));
            return v;
        });
        Map<String, Object> head = ref(root.isEmpty() ? house : subject);
        head.put("p", true);
        out.add(0, head);
        return out;
    }

    /** Items (then persons) whose label holds text, ignoring case, as isItem items; paged by limit/from. */
    List<Object> search(Call c) {
        String text = Objects.requireNonNullElse(c.str("text"), "").trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = new ArrayList<>();
        if (!text.isEmpty()) for (Map<String, Object> r : records.values())
            if (("items".equals(r.get("_kind")) || "persons".equals(r.get("_kind")) && r.get("_perceptions") == null)
                    && Objects.requireNonNullElse(str(r.get(LABEL)), "").toLowerCase(Locale.ROOT).contains(text)) hits.add(r);
        hits.sort(Comparator.comparing(r -> "items".equals(r.get("_kind")) ? 0 : 1));
        List<String> keys = keys(c.p().get("details"));
        return page(hits, c, r -> itemView(r, keys, c.session()));
    }

    /**
     * Who made subject: for an item, the pool (persons, crafts) and {what: craft, ORDERED: [person
     * ids], UNORDERED: []} per craft of its _relations; for a person, the pool (items, crafts) and
     * per craft {what, ORDERED: [{ref}] the dated works newest first, UNORDERED: [{ref}] the undated}.
     */
    List<Object> relations(Call c) {
        String subject = c.need("subject");
        Map<String, Object> s = records.get(subject);
        if (s == null) throw new Fail(404, "unknown subject " + subject);
        Set<String> ids = new LinkedHashSet<>();
        List<Object> groups = new ArrayList<>();
        if ("items".equals(s.get("_kind"))) {
            map(s.get("_relations")).forEach((craft, who) -> {
                ids.add(craft);
                ids.addAll(strings(who));
                groups.add(obj("what", craft, ORDERED, new ArrayList<>(strings(who)), UNORDERED, new ArrayList<>()));
            });
        } else {
            Map<String, List<Map<String, Object>>> works = new LinkedHashMap<>();
            for (Map<String, Object> r : items)
                map(r.get("_relations")).forEach((craft, who) -> {
                    if (strings(who).contains(subject)) works.computeIfAbsent(craft, k -> new ArrayList<>()).add(r);
                });
            works.forEach((craft, rs) -> {
                ids.add(craft);
                List<Object> ordered = new ArrayList<>(), unordered = new ArrayList<>();
                rs.stream().sorted(Comparator.comparingLong(r -> -timestamp(r))).forEach(r -> {
                    ids.add(str(r.get(ID)));
                    (timestamp(r) == 0 ? unordered : ordered).add(obj("ref", r.get(ID)));
                });
                groups.add(obj("what", craft, ORDERED, ordered, UNORDERED, unordered));
            });
        }
        List<Object> out = pool(ids, c, c.session());
        out.addAll(groups);
        out.add(obj(ID, TERMINAL));
        return out;
    }

    /** The perception options (data's "options") for class ref: [{ID: ref, LABEL, inside: [{ID, label}], value: the same}]. */
    List<Object> list2(Call c) {
        String ref = c.need("ref");
        List<Object> options = labelled("options");
        Map<String, Object> head = ref(ref);
        head.put("context", Objects.requireNonNullElse(c.str("context"), PERCEPTION));
        head.put("inside", options);
        head.put("value", options);
        return List.of(head);
    }

    /** The records of a data section, in data order, as {ID, LABEL}. */
    List<Object> labelled(String section) {
        return records.values().stream().filter(r -> section.equals(r.get("_kind")))
                .map(r -> (Object) obj(ID, r.get(ID), LABEL, r.get(LABEL))).toList();
    }

    Map<String, Object> subjectRecord(Call c, String key) {
        String id = c.need(key);
        Map<String, Object> r = records.get(id);
        if (r == null) throw new Fail(404, "unknown " + key + " " + id);
        return r;
    }

    /** How the caller sees the item now: {ID, PERCEPTION (option id), PERCEPTION_SECURE, REWATCH, wh, ti}. */
    Map<String, Object> perceptionState(Map<String, Object> person, String id) {
        Map<String, Object> e = perceived(person).get(id);
        return obj(ID, id, PERCEPTION, e == null ? null : e.get("ref"), PERCEPTION_SECURE, locked(person, id),
                REWATCH, truthy(map(person.get("_rewatch")).get(id)), "wh", e == null ? null : e.get("wh"), "ti", e == null ? null : e.get("ti"));
    }

    /**
     * Sets the caller's perception of subject to an option (ti now, wh = when or JUST_NOW); REWATCH
     * toggles the rewatch flag; GARBAGE clears perception, lock and flag. A changed perception
     * without force when one was set keeps the old when. Answers the new state; for an option
     * marked _asks (the seen ones) also ask (the when answers), time and when.
     */
    List<Object> perceptionSet(Call c) {
        Map<String, Object> me = c.person(), r = subjectRecord(c, "subject");
        String id = str(r.get(ID)), option = c.need("perception");
        if (option.equals(GARBAGE)) {
            sub(me, "_perceptions").remove(id);
            sub(me, "_locks").remove(id);
            sub(me, "_rewatch").remove(id);
        } else if (option.equals(REWATCH)) {
            Map<String, Object> flags = sub(me, "_rewatch");
            if (truthy(flags.get(id))) flags.remove(id);
            else flags.put(id, true);
        } else {
            if (!"options".equals(records.getOrDefault(option, Map.of()).get("_kind"))) throw new Fail(400, "unknown perception " + option);
            Map<String, Object> old = perceived(me).get(id);
            Object when = c.p().get("when") != null ? c.p().get("when") : old != null && !truthy(c.p().get("force")) ? old.get("wh") : JUST_NOW;
            sub(me, "_perceptions").put(id, obj("ref", option, "ti", System.currentTimeMillis(), "wh", when));
        }
        Map<String, Object> state = perceptionState(me, id);
        if (truthy(records.getOrDefault(option, Map.of()).get("_asks"))) { // seen: when was it? (data's answers)
            state.put("ask", labelled("answers"));
            state.put("time", state.get("ti"));
            state.put("when", state.get("wh"));
        }
        return List.of(state);
    }

    /** Sets when (and, if given, the time in ms) of the caller's perception of subject. */
    List<Object> perceptionWhen(Call c) {
        Map<String, Object> me = c.person(), r = subjectRecord(c, "subject");
        String id = str(r.get(ID));
        Map<String, Object> e = perceived(me).get(id);
        if (e == null) throw new Fail(404, "no perception of " + id);
        if (c.p().get("time") instanceof Number n) e.put("ti", n.longValue());
        if (c.p().get("when") != null) e.put("wh", c.p().get("when"));
        sub(me, "_perceptions").put(id, e);
        return List.of(perceptionState(me, id));
    }

    /** Locks (lock true) or unlocks the caller's perception of object: PERCEPTION_SECURE. */
    List<Object> perceptionSecurity(Call c) {
        Map<String, Object> me = c.person(), r = subjectRecord(c, "object");
        String id = str(r.get(ID));
        if (truthy(c.p().get("lock"))) sub(me, "_locks").put(id, true);
        else sub(me, "_locks").remove(id);
        return List.of(perceptionState(me, id));
    }

    /** Records a complaint {subject, type, action, message, by, timestamp} under the subject's _complaints. */
    List<Object> complain(Call c) {
        Map<String, Object> me = c.person(), r = subjectRecord(c, "subject");
        List<Object> all = subList(r, "_complaints");
        all.add(obj("subject", r.get(ID), "type", c.p().get("type"), "action", c.p().get("action"),
                "message", c.p().get("message"), "by", me.get(ID), "timestamp", System.currentTimeMillis()));
        return List.of(obj(ID, r.get(ID), "complaints", all.size()));
    }

    /**
     * The items person direction (default the caller) perceived, filtered by filterBy {CLASS: [ids],
     * PERCEPTION: [option ids, REWATCH for flagged ones]}, by perception time (descending: newest
     * first): isItem items with PERCEPTION {pid: {ref, ti, wh}}; paged.
     */
    List<Object> listStream(Call c) {
        String pid = c.str("direction");
        Map<String, Object> who = pid == null || pid.isEmpty() ? c.person() : records.get(pid);
        if (who == null) throw new Fail(404, "unknown person " + pid);
        Map<String, Object> filter = map(c.p().get("filterBy"));
        List<String> classes = strings(filter.get(CLASS)), levels = strings(filter.get(PERCEPTION));
        Map<String, Map<String, Object>> theirs = perceived(who);
        Map<String, Object> flags = map(who.get("_rewatch"));
        Set<String> ids = new LinkedHashSet<>(theirs.keySet());
        ids.addAll(flags.keySet());
        List<Map<String, Object>> hits = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> r = records.get(id), e = theirs.get(id);
            if (r == null || !"items".equals(r.get("_kind"))) continue;
            if (!classes.isEmpty() && Collections.disjoint(classes, strings(r.get(CLASS)))) continue;
            if (!levels.isEmpty() && !(e != null && levels.contains(str(e.get("ref"))) || levels.contains(REWATCH) && truthy(flags.get(id)))) continue;
            hits.add(r);
        }
        return perceivedPage(hits, c, who);
    }

    /**
     * One page of items who perceived, by perception time (descending: newest first): isItem
     * items with LABEL, LABEL_VISUAL, PERCEPTION {pid: {ref, ti, wh}} and REWATCH when flagged.
     */
    List<Object> perceivedPage(List<Map<String, Object>> hits, Call c, Map<String, Object> who) {
        Map<String, Map<String, Object>> theirs = perceived(who);
        Map<String, Object> flags = map(who.get("_rewatch"));
        Comparator<Map<String, Object>> order = Comparator.comparingLong(r -> {
            Map<String, Object> e = theirs.get(str(r.get(ID)));
            return e == null ? 0L : (Long) e.get("ti");
        });
        hits.sort(truthy(c.p().get("descending")) ? order.reversed() : order);
        List<String> keys = keys(c.p().get("details"));
        return page(hits, c, r -> {
            Map<String, Object> v = itemView(r, keys, who), e = theirs.get(str(r.get(ID)));
            v.putIfAbsent(LABEL, r.get(LABEL));
            if (r.get(VISUAL) != null) v.putIfAbsent(VISUAL, r.get(VISUAL));
            if (e != null) v.put(PERCEPTION, obj(str(who.get(ID)), e));
            if (truthy(flags.get(str(r.get(ID))))) v.put(REWATCH, true);
            return v;
        });
    }

    /** query-index under the TV grids' names: index (or index_id) is the sort type. */
    List<Object> indexStream(Call c) {
        Map<String, Object> p = new LinkedHashMap<>(c.p());
        Object type = p.get("type") != null ? p.get("type") : p.get("index") != null ? p.get("index") : p.get("index_id");
        if (type != null) p.put("type", type);
        return queryIndex(new Call(c.ex(), p, c.session()));
    }

    /**
     * What the caller tracks: the items they perceived, and the newest item of each class (a
     * season, a video) under a serial or channel they perceived, but what they hid; where (a data "trackers" home channel, or a
     * class) keeps those of its class. Entries {ob, ti: the item's date, re: the caller's
     * perception (the reason), de: the last other person who perceived the item}, newest first,
     * with the pool of the records they name; TERMINAL/till.
     */
    List<Object> tracker(Call c) {
        Map<String, Object> me = c.person(), w = records.getOrDefault(Objects.requireNonNullElse(c.str("where"), ""), Map.of());
        String clazz = "trackers".equals(w.get("_kind")) ? str(w.get("_class")) : "classes".equals(w.get("_kind")) ? str(w.get(ID)) : null;
        Map<String, Map<String, Object>> mine = perceived(me);
        Map<Object, Object> who = new HashMap<>();
        for (Map<String, Object> e : events(others(me))) who.putIfAbsent(e.get("ob"), e.get("su"));
        List<Map<String, Object>> entries = new ArrayList<>();
        Set<List<String>> newest = new HashSet<>();
        List<Map<String, Object>> byDate = new ArrayList<>(items);
        byDate.sort(Comparator.comparingLong(r -> -timestamp(r)));
        for (Map<String, Object> r : byDate) {
            boolean own = mine.containsKey(str(r.get(ID)));
            Map<String, Object> e = own ? mine.get(str(r.get(ID))) : mine.get(str(r.get(SERIAL)));
            if (e == null || hidden(me, r) || (clazz != null && !strings(r.get(CLASS)).contains(clazz))
                    || !own && !newest.add(List.of(str(r.get(SERIAL)), strings(r.get(CLASS)).stream().findFirst().orElse("")))) continue;
            entries.add(obj("ob", r.get(ID), "ti", timestamp(r), "re", e.get("ref"), "de", who.get(r.get(ID))));
        }
        return feedPage(entries, c, me);
    }

    /**
     * What the others did on the items the caller perceived, newest first: pool and {object,
     * perception_by, identify: the option, suffix: its label, timestamp}; paged.
     */
    List<Object> notifications(Call c) {
        Map<String, Object> me = c.person();
        Map<String, Map<String, Object>> mine = perceived(me);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> e : events(others(me)))
            if (mine.containsKey(str(e.get("ob"))))
                hits.add(obj("object", e.get("ob"), "perception_by", e.get("su"), "identify", e.get("pe"),
                        "suffix", ref(str(e.get("pe"))).get(LABEL), "timestamp", e.get("ti")));
        int[] at = slice(c, hits.size());
        List<Map<String, Object>> part = hits.subList(at[0], at[1]);
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> h : part) for (String k : List.of("object", "perception_by", "identify")) ids.add(str(h.get(k)));
        List<Object> out = pool(ids, c, me);
        out.addAll(part);
        out.add(terminal(at[1], hits.size()));
        return out;
    }

    /** Multipart part "file" becomes the person's picture; LABEL_VISUAL then points at it. */
    List<Object> upload(HttpExchange ex, byte[] body, Map<String, Object> person) {
        if (person == null) throw new Fail(401, "no session: call whoami first");
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        int b = type.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "multipart body expected");
        String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"file\"")) continue;
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String id = str(person.get(ID)), key = (id.isEmpty() ? "guest" : id) + "-" + (++uploads);
            visuals.put(key, content.getBytes(ISO_8859_1));
            person.put(VISUAL, "https://server.example/visual/u/" + key + ".jpg");
            return List.of(obj(ID, id, VISUAL, person.get(VISUAL)));
        }
        throw new Fail(400, "no part named file");
    }

    /**
     * GET on the media host: an uploaded avatar as it was sent; any other picture (/visual/, /pics/,
     * /icons/) a plain placeholder made from its name, one solid colour per name, in the format its
     * extension names; an icon (128 px, @2x 256) has the source's name (data's sources) written on it.
     */
    void serveVisual(HttpExchange ex, String path) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1), name = file.replaceFirst("(@2x)?\\.[^.]*$", "");
        byte[] bytes;
        synchronized (this) {
            bytes = visuals.get(file.replaceFirst("\\.[^.]*$", ""));
        }
        if (bytes != null) {
            send(ex, 200, "image/jpeg", bytes);
            return;
        }
        boolean icon = path.startsWith("/icons/"), jpeg = file.matches(".*\\.jpe?g");
        int w = icon ? (file.contains("@2x") ? 256 : 128) : 200, h = icon || name.endsWith("_square") ? w : 300;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.55f)); // dark enough for white text
        g.fillRect(0, 0, w, h);
        if (icon) {
            name = Objects.requireNonNullElse(str(records.getOrDefault(name, Map.of()).get(LABEL)), name); // data's sources
            g.setColor(Color.WHITE);
            int size = w / 5;
            do g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size--)); while (g.getFontMetrics().stringWidth(name) > w * 9 / 10);
            FontMetrics m = g.getFontMetrics();
            g.drawString(name, (w - m.stringWidth(name)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        }
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(img, jpeg ? "jpeg" : "png", out);
        send(ex, 200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- views of records

    /** The person as whoami answers it: COUNTRY/LANGUAGE as {ID, LABEL} plus their ".ISO" literal keys. */
    Map<String, Object> personView(Map<String, Object> p) {
        Map<String, Object> v = pub(p);
        v.putIfAbsent(ID, "");
        v.putIfAbsent(SETTINGS, new LinkedHashMap<>());
        v.putIfAbsent(FREE_VIDEO, false);
        v.putIfAbsent("isDeveloper", false);
        v.put(ANONYMOUS, str(v.get(ID)).isEmpty());
        for (String k : List.of(COUNTRY, LANGUAGE)) {
            String id = str(p.get(k));
            if (id == null) continue;
            v.put(k, ref(id));
            Object iso = records.getOrDefault(id, Map.of()).get(k + ".ISO");
            if (iso != null) v.put(k + ".ISO", iso);
        }
        return v;
    }

    /** A full Mem: CLASS as one {ID, LABEL}, other id keys as {ID, LABEL} or arrays of them (SERIAL with the caller's PERCEPTION of it), PERCEPTION the caller's option id. */
    Map<String, Object> detailView(Map<String, Object> rec, List<String> keys, Map<String, Object> person) {
        Map<String, Object> v = obj(ID, rec.get(ID));
        Collection<String> ks = keys;
        if (ks == null) (ks = new LinkedHashSet<>(rec.keySet())).addAll(List.of(PERCEPTION, PERCEPTION_SECURE, REWATCH));
        else if (ks.contains(PERCEPTION) && !ks.contains(REWATCH)) (ks = new ArrayList<>(ks)).add(REWATCH); // with the perception, its rewatch flag
        for (String k : ks) {
            Object val = rec.get(k);
            if (own(k) || k.equals(ID)) continue;
            if (k.equals(PERCEPTION)) val = perception(person, str(rec.get(ID)));
            else if (k.equals(PERCEPTION_SECURE)) val = locked(person, str(rec.get(ID))) ? true : null;
            else if (k.equals(REWATCH)) val = person != null && truthy(map(person.get("_rewatch")).get(str(rec.get(ID)))) ? true : null;
            else if (k.equals(CLASS)) val = strings(val).isEmpty() ? null : ref(strings(val).get(0));
            else if (REF_KEYS.contains(k) && val instanceof List<?> l) val = l.stream().map(x -> ref(str(x))).toList();
            else if (REF_KEYS.contains(k) && val != null) val = ref(str(val));
            if (k.equals(SERIAL) && val instanceof Map<?, ?> && perception(person, str(rec.get(k))) != null)
                map(val).put(PERCEPTION, perception(person, str(rec.get(k)))); // a video's channel: is it hidden?
            if (val != null) v.put(k, val);
        }
        return v;
    }

    /** A list item: isItem, the asked keys (CLASS as ids), PERCEPTION as {personId: {ref, ti, wh}}, SERIAL nested, timestamp. */
    Map<String, Object> itemView(Map<String, Object> rec, List<String> keys, Map<String, Object> person) {
        String id = str(rec.get(ID));
        Map<String, Object> v = obj(ID, id, "isItem", true);
        for (String k : keys != null ? keys : new ArrayList<>(rec.keySet())) {
            Object val = rec.get(k);
            if (own(k) || k.equals(ID)) continue;
            if (k.equals(PERCEPTION)) {
                Map<String, Object> e = perceived(person).get(id);
                val = e == null ? null : obj(str(person.get(ID)), e);
            } else if (k.equals(PERCEPTION_SECURE)) val = locked(person, id) ? true : null;
            else if ((k.equals(SERIAL) || k.equals(SEASON)) && val != null) val = ref(str(val));
            if (val != null) v.put(k, val);
        }
        if (rec.get(SERIAL) != null) v.put(SERIAL, ref(str(rec.get(SERIAL))));
        long ts = timestamp(rec);
        if (ts != 0) v.put("timestamp", ts);
        return v;
    }

    /** {ID, LABEL, plural, visual, CLASS} of a record; {ID} for an unknown id. */
    Map<String, Object> ref(String id) {
        Map<String, Object> r = records.get(id);
        if (r == null) return obj(ID, id);
        return obj(ID, id, LABEL, r.get(LABEL), PLURAL, r.get(PLURAL), VISUAL, r.get(VISUAL), CLASS, r.get(CLASS));
    }

    /**
     * One page of recs: pool entries ("p") for the classes, serials (channels) and programs on the page, the items, and
     * the TERMINAL element whose "till" (the next offset, sent back as "from") is there only
     * when more remain.
     */
    List<Object> page(List<Map<String, Object>> recs, Call c, Function<Map<String, Object>, Map<String, Object>> view) {
        int[] at = slice(c, recs.size());
        List<Map<String, Object>> slice = recs.subList(at[0], at[1]);
        Map<String, Object> pool = new LinkedHashMap<>();
        for (Map<String, Object> r : slice) {
            List<String> refs = new ArrayList<>(strings(r.get(CLASS)));
            refs.addAll(strings(r.get(SERIAL)));
            refs.addAll(strings(r.get(PROGRAM)));
            for (String id : refs) pool.computeIfAbsent(id, k -> { Map<String, Object> e = ref(k); e.put("p", true); return e; });
        }
        List<Object> out = new ArrayList<>(pool.values());
        for (Map<String, Object> r : slice) out.add(view.apply(r));
        out.add(terminal(at[1], recs.size()));
        return out;
    }

    /** Functions that answer 503, as a backend part that is down (a setting for error paths). */
    public static final Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The most elements a page holds, whatever limit a client asks (a setting, as servers cap pages). */
    public static volatile int maxPage = 50;

    /** Every session cookie expires when the first one does (a setting, as servers that end sessions at a set time). */
    public static volatile boolean sameExpiry;

    /** The [start, end) of the page asked by limit (default 50, at most maxPage) and from (an offset, default 0) in n elements. */
    static int[] slice(Call c, int n) {
        int limit = Math.min(maxPage, Math.max(1, intParam(c.p().get("limit"), 50))), from = intParam(c.p().get("from"), 0);
        if (from < 0) throw new Fail(400, "bad from");
        return new int[]{Math.min(from, n), (int) Math.min((long) from + limit, n)};
    }

    /** The TERMINAL element; "till" (the next offset) only when elements remain after next. */
    static Map<String, Object> terminal(int next, int n) {
        Map<String, Object> t = obj(ID, TERMINAL);
        if (next < n) t.put("till", String.valueOf(next));
        return t;
    }

    /** One page of entries ({ob, su, pe, fa, ref, re, de..}): the pool of the records they name, the entries, TERMINAL/till. */
    List<Object> feedPage(List<Map<String, Object>> entries, Call c, Map<String, Object> viewer) {
        int[] at = slice(c, entries.size());
        List<Map<String, Object>> part = entries.subList(at[0], at[1]);
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> e : part)
            for (String k : List.of("ob", "su", "pe", "fa", "ref", "re", "de")) if (str(e.get(k)) != null) ids.add(str(e.get(k)));
        List<Object> out = pool(ids, c, viewer);
        out.addAll(part);
        out.add(terminal(at[1], entries.size()));
        return out;
    }

    /** Pool entries ("p") for ids: catalogue items with the asked details (as viewer sees them), other records as ref(). */
    List<Object> pool(Collection<String> ids, Call c, Map<String, Object> viewer) {
        List<String> keys = keys(c.p().get("details"));
        List<Object> out = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> r = records.get(id);
            Map<String, Object> e = r != null && "items".equals(r.get("_kind")) ? itemView(r, keys, viewer) : ref(id);
            e.remove("isItem");
            e.put("p", true);
            out.add(e);
        }
        return out;
    }

    /** The persons with perceptions (data's users), in data order. */
    List<Map<String, Object>> users() {
        return records.values().stream().filter(r -> "persons".equals(r.get("_kind")) && !map(r.get("_perceptions")).isEmpty()).toList();
    }

    /** The users but this person. */
    List<Map<String, Object>> others(Map<String, Object> person) {
        return users().stream().filter(u -> u != person).toList();
    }

    /** The catalogue perceptions of these persons as feed entries {ob, su, pe, wh, ti}, newest first. */
    List<Map<String, Object>> events(Collection<Map<String, Object>> persons) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : persons)
            perceived(p).forEach((item, e) -> {
                if ("items".equals(records.getOrDefault(item, Map.of()).get("_kind")))
                    out.add(obj("ob", item, "su", p.get(ID), "pe", e.get("ref"), "wh", e.get("wh"), "ti", e.get("ti")));
            });
        out.sort(Comparator.comparingLong(e -> -(Long) e.get("ti")));
        return out;
    }

    /** Whether the perceptions hold the item as seen (SEEN). */
    static boolean seen(Map<String, Map<String, Object>> perceptions, String itemId) {
        Map<String, Object> e = perceptions.get(itemId);
        return e != null && SEEN.contains(str(e.get("ref")));
    }

    /** The number of ids two values (ids, arrays, or objects of them, like _relations) have in common. */
    static int common(Object a, Object b) {
        Set<String> x = new HashSet<>(), y = new HashSet<>();
        collectIds(a, x);
        collectIds(b, y);
        x.retainAll(y);
        return x.size();
    }

    /** Whether r holds every id of prefix under its id keys (a channel's videos hold it as SERIAL); country and language ids aside. */
    boolean matches(Map<String, Object> r, List<String> prefix) {
        Set<String> facets = facets(r);
        for (String id : prefix) {
            Object kind = records.getOrDefault(id, Map.of()).get("_kind");
            if ("countries".equals(kind) || "languages".equals(kind)) continue;
            if (!facets.contains(id)) return false;
        }
        return true;
    }

    /**
     * Whether r passes each of these filters that data's "filters" defines (the others are not
     * applied): {_has: key} holds a value under key, {_released: true|false} released or not,
     * {_first: true|false} the first of its serial's seasons or a later one.
     */
    boolean passes(Map<String, Object> r, List<String> filters) {
        for (String id : filters) {
            Map<String, Object> f = records.get(id);
            if (f == null || !"filters".equals(f.get("_kind"))) continue;
            if (f.get("_has") != null && r.get(str(f.get("_has"))) == null) return false;
            if (f.get("_released") != null && released(r) != truthy(f.get("_released"))) return false;
            if (f.get("_first") != null && first(r) != truthy(f.get("_first"))) return false;
        }
        return true;
    }

    /** Released as the app reads it (Helpers.release): a release date before now, else a year before this one. */
    static boolean released(Map<String, Object> r) {
        String s = str(r.get(RELEASE));
        try {
            if (s == null || s.length() == 4) {
                String year = s != null ? s : str(r.get(YEAR));
                return year != null && Integer.parseInt(year) < LocalDate.now(ZoneOffset.UTC).getYear();
            }
            LocalDate day = s.length() == 7 ? YearMonth.parse(s).atEndOfMonth() : LocalDate.parse(s);
            return day.isBefore(LocalDate.now(ZoneOffset.UTC));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether r is the earliest of the items of its class under its SERIAL (a serial's first season). */
    boolean first(Map<String, Object> r) {
        String serial = str(r.get(SERIAL)), clazz = strings(r.get(CLASS)).stream().findFirst().orElse("");
        return serial != null && items.stream().filter(o -> serial.equals(str(o.get(SERIAL))) && strings(o.get(CLASS)).contains(clazz))
                .min(Comparator.comparingLong(StandInServer::timestamp)).orElse(null) == r;
    }

    /** Whether the person marked the item, or its channel (SERIAL), "not interested" (DO_NOT_WANT). */
    static boolean hidden(Map<String, Object> person, Map<String, Object> r) {
        return DO_NOT_WANT.equals(perception(person, str(r.get(ID)))) || DO_NOT_WANT.equals(perception(person, str(r.get(SERIAL))));
    }

    /** Whether r can be watched free: its FILM_LINKS name a FREE provider. */
    static boolean free(Map<String, Object> r) {
        String links = str(r.get(FILM_LINKS));
        try {
            return links != null && map(Json.parse(links)).keySet().stream().anyMatch(FREE::contains);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static String perception(Map<String, Object> person, String itemId) {
        Map<String, Object> e = perceived(person).get(itemId);
        return e == null ? null : str(e.get("ref"));
    }

    /**
     * A person's perceptions as {itemId: {ref: optionId, ti: ms, wh: when-id}}; _perceptions holds
     * the option id or {ref, ti?, wh?} (wh defaults to JUST_NOW with a time, else LONG_AGO).
     */
    static Map<String, Map<String, Object>> perceived(Map<String, Object> person) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (person != null) map(person.get("_perceptions")).forEach((item, v) -> {
            String option = v instanceof Map ? str(map(v).get("ref")) : str(v);
            long ti = v instanceof Map && map(v).get("ti") instanceof Number n ? n.longValue() : 0L;
            Object wh = v instanceof Map && map(v).get("wh") != null ? map(v).get("wh") : ti != 0 ? JUST_NOW : LONG_AGO;
            if (option != null) out.put(item, obj("ref", option, "ti", ti, "wh", wh));
        });
        return out;
    }

    static boolean locked(Map<String, Object> person, String itemId) {
        return person != null && truthy(map(person.get("_locks")).get(itemId));
    }

    /** Premiere, else release, else January 1st of the year, as ms (0 if none). */
    static long timestamp(Map<String, Object> r) {
        for (String k : List.of(PREMIERE, RELEASE, YEAR)) {
            String s = str(r.get(k));
            if (s == null) continue;
            try {
                String date = s.length() == 4 ? s + "-01-01" : s.length() == 7 ? s + "-01" : s;
                return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            } catch (RuntimeException ignored) {
                // not a date: try the next key
            }
        }
        return 0;
    }

    /** A sort key: numbers (and numeric strings, and the "rating" of a RATING string) as Double, else the text. */
    static Object sortKey(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        String s = str(v);
        if (s == null) return null;
        try {
            if (s.startsWith("{")) return sortKey(map(Json.parse(s)).get("rating"));
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return s;
        }
    }

    static int compareKeys(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Double x && b instanceof Double y) return Double.compare(x, y);
        return a.toString().compareTo(b.toString());
    }

    // ---------------------------------------------------------------- small helpers

    /** Ids in a value: strings split on ';' (without "" and "!"), arrays and object values searched. */
    static void collectIds(Object o, Set<String> out) {
        if (o instanceof Map<?, ?> m) m.values().forEach(v -> collectIds(v, out));
        else if (o instanceof List<?> l) l.forEach(v -> collectIds(v, out));
        else if (o instanceof String s)
            for (String part : s.split(";")) if (!part.isBlank() && !part.equals("!")) out.add(part.trim());
    }

    /** The id in a store value: "id", {ref|ID: id} or [{ref: id}]. */
    static String refId(Object v) {
        if (v instanceof List<?> l) return l.isEmpty() ? null : refId(l.get(0));
        if (v instanceof Map<?, ?> m) return str(m.get("ref") != null ? m.get("ref") : m.get(ID));
        return str(v);
    }

    /** A server's own key (_kind, _perceptions, ..): "_" and a word, where the app's ids (some starting with "_") have 22 characters. */
    static boolean own(String k) { return k.startsWith("_") && k.length() != 22; }

    /** A copy without the server's own "_" keys. */
    static Map<String, Object> pub(Map<String, Object> r) {
        Map<String, Object> v = new LinkedHashMap<>();
        r.forEach((k, val) -> { if (!own(k)) v.put(k, val); });
        return v;
    }

    /** An object from key, value, key, value...; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The object under key k of r, made (replacing a non-object) when missing. */
    static Map<String, Object> sub(Map<String, Object> r, String k) {
        if (!(r.get(k) instanceof Map)) r.put(k, new LinkedHashMap<String, Object>());
        return map(r.get(k));
    }

    @SuppressWarnings("unchecked")
    static List<Object> subList(Map<String, Object> r, String k) {
        if (!(r.get(k) instanceof List)) r.put(k, new ArrayList<>());
        return (List<Object>) r.get(k);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : o == null ? List.of() : List.of(o); }

    /** The strings of a value or array (empty for null). */
    static List<String> strings(Object o) {
        return list(o).stream().map(StandInServer::str).filter(Objects::nonNull).toList();
    }

    /** A key filter: the strings of the param, or null (all keys) when it is absent. */
    static List<String> keys(Object o) { return o == null ? null : strings(o); }

    static String str(Object o) { return o instanceof String || o instanceof Number || o instanceof Boolean ? o.toString() : null; }

    static boolean truthy(Object o) {
        return Boolean.TRUE.equals(o) || "true".equals(o) || (o instanceof Number n && n.doubleValue() != 0);
    }

    static int intParam(Object o, int def) {
        if (o == null) return def;
        try {
            return o instanceof Number n ? n.intValue() : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + o);
        }
    }

    // ---------------------------------------------------------------- JSON

    /** A small JSON reader (objects as LinkedHashMap, arrays as ArrayList, Long/Double) and writer. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i < s.length()) throw j.error("text after the value");
            return v;
        }

        IllegalArgumentException error(String m) { return new IllegalArgumentException(m + " at " + i); }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        void need(char c) { if (!eat(c)) throw error("'" + c + "' expected"); }

        Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    need(':');
                    m.put(k, value());
                } while (eat(','));
                need('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                need(']');
                return l;
            }
            if (c == '"') return string();
            for (Object literal : new Object[]{true, false, null})
                if (s.startsWith(String.valueOf(literal), i)) { i += String.valueOf(literal).length(); return literal; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw error("unexpected " + (n.isEmpty() ? "'" + c + "'" : n));
            }
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error("string expected");
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error("unterminated string");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw error("bad \\u escape");
                        try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                        catch (NumberFormatException x) { throw error("bad \\u escape"); }
                        i += 4;
                    }
                    case '"', '\\', '/' -> b.append(e);
                    default -> throw error("bad escape \\" + e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v instanceof String s) quote(b, s);
            else if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection<?> l) {
                b.append('[');
                String sep = "";
                for (Object o : l) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof Double d && (d.isNaN() || d.isInfinite())) b.append("null");
            else b.append(v); // numbers, booleans, null
        }

        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
