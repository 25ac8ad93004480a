/*
 * Formatting and date helpers shared by UI code. append joins pieces with " · " and skips empty
 * input. format shortens counts with metric suffixes. The date methods read Mem values by fixed
 * keys and all go through parseDate and parseYear. When a full date lies more than two years back,
 * they fall back to a separate year value, and a year-only value becomes December 31 of that year.
 * fromNow turns instants into today, yesterday or PrettyTime text. locale() supplies the locale
 * for these methods: the connected Person's language and country when there is one, otherwise the
 * device default. Lifecycle checks report whether a Fragment or Activity can still be used.
 */
package obmevio.omega.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import obmevio.common.R;
import obmevio.omega.functions.Consumer;
import obmevio.omega.model.Mem;
import obmevio.omega.sebebe.Function;
import obmevio.omega.sebebe.Person;

import org.ocpsoft.prettytime.PrettyTime;

public class Helpers {
    public static final String TAG = "helpers";

    public static void append(StringBuilder b, String s) {
        if (s == null || s.isEmpty()) return;
        if (b.length() > 0) b.append(" · ");
        b.append(s);
    }

    /**
     * Each array element is turned into a Mem and its label is added, with ", " between elements
     * and " · " before the group when the builder already has text.
     */
    public static void append(StringBuilder b, ArrayNode a) {
        if (a == null || a.size() == 0) return;
        if (b.length() > 0) b.append(" · ");
        Iterator<JsonNode> i = a.iterator();
        while (i.hasNext()) {
            Mem mem = Mem.Companion.json(i.next());
            b.append(mem.label());
            if (i.hasNext()) b.append(", ");
        }
    }

    /**
     * Commas become backticks; if "USD" occurs, everything up to and including it is replaced by
     * "$ ". For example, "USD 1,500" gives "$ 1`500".
     */
    public static String fixBudget(String budget) {
        if (budget == null) return "";
        String fixed = budget.replace(',', '`');
        int i = fixed.indexOf("USD");
        if (i >= 0) fixed = "$ " + fixed.substring(i + 3).trim();
        return fixed;
    }

    /**
     * Sorted by threshold so floorEntry finds the largest power of 1000 not above a value.
     */
    private final static NavigableMap<Long, String> suffixes = new TreeMap<>();
    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    public static String format(long value) {
        // -Long.MIN_VALUE overflows back to itself, so the value is moved up by one before
        // negating.
        if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + format(-value);
        if (value < 1000) return Long.toString(value);
        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        if (e == null) return String.valueOf(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();
        // Divides by a tenth of the threshold to keep one decimal digit. For 1500 the threshold is
        // 1000, so 1500/100 = 15, giving "1.5k". For 12000 it is 120, which is at least 100, so
        // the decimal is dropped and the result is "12k". For 1000 it is 10, where 1.0 equals 1,
        // so the result is "1k".
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100L && ((double) truncated / 10d) != (truncated / 10L);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Uses only the year value; "????" becomes next year in parseYear, so it counts as future.
     */
    public static boolean isCurrentOrFuture(Mem mem) {
        String s = mem.string("TluxwFsoTJ-4qHTm3K2yBA");
        Calendar year = parseYear(s);
        long currentYear = calendar().get(Calendar.YEAR);
        return (year != null && year.get(Calendar.YEAR) >= currentYear);
    }

    /**
     * Prefers the year taken from the date value and falls back to the raw year value, or "" when
     * neither is present.
     */
    public static String year(Mem mem) {
        String s = mem.string("wpokcQiMQPG0C3JPiFTCQg");
        if (s != null) return year(s);
        return mem.string("TluxwFsoTJ-4qHTm3K2yBA", "");
    }

    public static int yearAsInt(Mem mem) {
        int year = 0;
        try {
            // A missing year reads as "0". Zero or an unparseable year falls through to the date
            // value below.
            year = Integer.parseInt(mem.string("TluxwFsoTJ-4qHTm3K2yBA", "0"));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        if (year == 0) {
            String s = mem.string("wpokcQiMQPG0C3JPiFTCQg");
            return (s != null) ? yearAsInt(s) : year;
        }
        return year;
    }

    /**
     * Never rejects: a missing or year-only value becomes December 31 of the year value, and
     * future years are kept.
     */
    public static Calendar premiere(Mem mem) {
        return parseDate(mem, mem.string("wpokcQiMQPG0C3JPiFTCQg"), false, false);
    }

    public static Calendar premiereOnly(Mem mem) {
        String s = mem.string("wpokcQiMQPG0C3JPiFTCQg");
        // Only a full 10-character yyyy-MM-dd date is accepted; anything else gives null, with no
        // year fallback.
        if (s == null || s.length() != 10) return null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date d = df.parse(s);
            Calendar c = Calendar.getInstance(locale());
            c.setTime(d);
            long currentYear = calendar().get(Calendar.YEAR);
            if (c.get(Calendar.YEAR) < (currentYear - 2)) {
                Calendar y = parseYear(mem.string("TluxwFsoTJ-4qHTm3K2yBA"));
                if (y != null) return y;
            }
            return c;
        } catch (ParseException e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
    }

    public static Calendar releaseOnly(Mem mem) {
        String s = mem.resolve("f5VR4LA4QGaBfMvLX4Bodw", "lNGW8BcmIGrdGGh4MOuJwd");
        // The resolved value wins when non-empty; otherwise the direct value under the first key
        // is used.
        s = (s != null && !s.isEmpty()) ? s : mem.string("f5VR4LA4QGaBfMvLX4Bodw");
        // setNull makes a missing or year-only value give null, so only real dates are returned.
        return parseDate(mem, s, true, true);
    }

    public static Calendar release(Mem mem) {
        String s = mem.resolve("f5VR4LA4QGaBfMvLX4Bodw", "lNGW8BcmIGrdGGh4MOuJwd");
        s = (s != null && !s.isEmpty()) ? s : mem.string("f5VR4LA4QGaBfMvLX4Bodw");
        // With validate, a year-only value in the current year or later gives null, while past
        // years become December 31 of that year.
        return parseDate(mem, s, false, true);
    }

    /**
     * Value lengths decide the path: empty or 4 goes to year handling, 10 is parsed as yyyy-MM-dd,
     * and any other length is tried as yyyy-MM.
     */
    private static Calendar parseDate(Mem mem, String s, boolean setNull, boolean validate) {
        // missing value or a plain year
        if (s == null || s.isEmpty() || s.length() == 4) {
            if (setNull) return null;
            s = (s != null && !s.isEmpty()) ? s : mem.string("TluxwFsoTJ-4qHTm3K2yBA");
            Calendar c = parseYear(s);
            long currentYear = calendar().get(Calendar.YEAR);
            if (validate && c != null && c.get(Calendar.YEAR) >= currentYear) {
                return null;
            }
            return c;
        }

        SimpleDateFormat df;
        if (s.length() == 10) {
            df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        } else {
            df = new SimpleDateFormat("yyyy-MM", Locale.US);
        }
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date d = df.parse(s);
            Calendar c = Calendar.getInstance(locale());
            c.setTime(d);
            // A month-only value points at that month's last day, so "2019-02" becomes February
            // 28.
            if (s.length() != 10) {
                c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
            long currentYear = calendar().get(Calendar.YEAR);
            // A date more than two years before the current year is replaced by December 31 of the
            // year value when that one parses; otherwise the old date stands.
            if (c.get(Calendar.YEAR) < (currentYear - 2)) {
                Calendar y = parseYear(mem.string("TluxwFsoTJ-4qHTm3K2yBA"));
                if (y != null) return y;
            }
            return c;
        } catch (ParseException e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
    }

    private static Calendar parseYear(String s) {
        if (s == null || s.isEmpty()) return null;
        // an unknown year counts as next year
        if ("????".equals(s)) {
            s = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        }
        try {
            Calendar c = Calendar.getInstance(locale());
            // Only the date is set, so the time of day stays at the current moment.
            c.set(Integer.parseInt(s), Calendar.DECEMBER, 31);
            return c;
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
    }

    public static String year(String s) {
        int y = yearAsInt(s);
        if (y > 0) return String.valueOf(y);
        return "";
    }

    public static int yearAsInt(String s) {
        SimpleDateFormat df;
        int y = 0;
        Locale l = locale();
        // The lengths 10 and 7 are parsed as dates; any other length is parsed as a plain integer,
        // with 0 when that fails.
        switch (s.length()) {
            default:
                try {
                    return Integer.parseInt(s);
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
                return y;
            case 10:
                df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                break;
            case 7:
                df = new SimpleDateFormat("yyyy-MM", Locale.US);
                break;
        }
        // Dates are read as UTC midnight, then moved into a Calendar with the locale's default
        // zone, so the year is read in that zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Calendar c = Calendar.getInstance(l);
            c.setTime(df.parse(s));
            return c.get(Calendar.YEAR);
        } catch (ParseException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return y;
    }

    private static String fromNow(Context c, Calendar calendar) {
        if (c == null) return "";
        Resources r = c.getResources();
        Locale l = locale();
        long now = Calendar.getInstance().getTimeInMillis();
        long another = calendar.getTimeInMillis();
        // Calendar days between the two, in the calendar's time zone; the future is left to PrettyTime.
        TimeZone tz = calendar.getTimeZone();
        // Adding each instant's offset before dividing by whole days counts calendar days in that
        // zone. A time at 23:00 yesterday and one at 01:00 today therefore give 1, even though
        // they are only two hours apart.
        long days = TimeUnit.MILLISECONDS.toDays(now + tz.getOffset(now)) - TimeUnit.MILLISECONDS.toDays(another + tz.getOffset(another));
        if (days == 0) {
            return r.getString(R.string.today);
        } else if (days == 1) {
            return r.getString(R.string.yesterday);
        } else {
            return new PrettyTime(l).format(calendar);
        }
    }

    public static String fromNow(Context c, long millis) {
        // Zero millis is taken as no time and gives "".
        if (c == null || millis == 0) return "";
        Calendar one = Calendar.getInstance();
        one.setTimeInMillis(millis);
        return fromNow(c, one);
    }

    public static String fromNow(Context c, String yyyyMMdd) {
        if (c == null || yyyyMMdd == null) return "";
        Locale l = locale();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", l);
        // A 7-character yyyy-MM gets "-01" appended so it parses as the first of the month; any
        // length other than 7 or 10 gives "".
        String s = (yyyyMMdd.length() != 10) ? ((yyyyMMdd.length() == 7) ? yyyyMMdd + "-01" : "") : yyyyMMdd;
        if (s.isEmpty()) return s;
        try {
            Date d = df.parse(s);
            Calendar one = Calendar.getInstance();
            one.setTimeInMillis(d.getTime());
            return fromNow(c, one);
        } catch (ParseException e) {
            Log.e(TAG, "" + e.getMessage());
            return "";
        }
    }

    public static Calendar calendar() {
        return Calendar.getInstance(locale());
    }

    /**
     * Keyed as language-COUNTRY so each connected user's locale is built once and reused.
     */
    private static Map<String, Locale> cache = new HashMap<>();

    public static Locale locale() {
        if (Person.isConnected()) {
            String l = Person.languageISO();
            String c = Person.countryISO();
            String k = l + "-" + c.toUpperCase();
            Locale locale = cache.get(k);
            if (locale == null) {
                locale = new Locale(l, c);
                cache.put(k, locale);
            }
            return locale;
        }
        return Locale.getDefault();
    }

    public Locale getCurrentLocale(Context c) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                c.getResources().getConfiguration().getLocales().get(0) :
                c.getResources().getConfiguration().locale;
    }

    /**
     * A node that already has a label is passed to the consumer at once. Otherwise a "details"
     * request fills in two values. The response handler copies textual values into the caller's
     * own node x. The consumer then receives the response object, not x, and only when that object
     * is non-null.
     */
    public static void loadLabel(ObjectNode x, Consumer<ObjectNode> consumer) {
        try {
            Mem m = new Mem(x);
            String label = m.label();
            if (!label.isEmpty()) {
                if (consumer != null) consumer.accept(m.json());
                return;
            }
            // fetch the missing values and copy them into the given node
            Function.async("details")
                    .p("ref", m.id())
                    .p("keys", "SeBoOFVlTXWzqIWlwlJWpQ", "J_idf4PaR7WBF8v-z2zaxA")
                    .http(Helpers.class,
                            r -> {
                                JsonNode node = r.path("SeBoOFVlTXWzqIWlwlJWpQ");
                                if (node.isTextual()) x.put("SeBoOFVlTXWzqIWlwlJWpQ", node.asText());
                                node = r.path("J_idf4PaR7WBF8v-z2zaxA");
                                if (node.isTextual()) x.put("J_idf4PaR7WBF8v-z2zaxA", node.asText());
                                return r.isObject() ? (ObjectNode) r : null;
                            },
                            v -> {
                                if (consumer != null && v != null) consumer.accept(v);
                            },
                            null
                    );

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static String capitalize(String s) {
        if (s == null) return null;
        // A single character is uppercased whole; the empty string falls through unchanged.
        if (s.length() == 1) return s.toUpperCase();
        if (s.length() > 1) {
            s = s.substring(0, 1).toUpperCase() + s.substring(1);
        }
        return s;
    }

    public static boolean isAlive(Activity c) {
        return !isDead(c);
    }

    /**
     * Null counts as dead. Objects that are neither a Fragment nor an Activity always count as
     * alive.
     */
    public static boolean isReferenceObjectDead(Object c) {
        if (c == null) return true;
        if (c instanceof Fragment) {
            return isDead((Fragment) c);
        } else
        if (c instanceof Activity) {
            return isDead((Activity) c);
        }
        return false;
    }

    public static boolean isDead(Fragment fragment) {
        if (fragment == null) return true;
        // A fragment also counts as dead when its host activity is finishing or destroyed.
        return (fragment.isDetached() || fragment.getContext() == null || isDead(fragment.getActivity()));
    }

    public static boolean isDead(Activity activity) {
        if (activity == null) return true;
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) return true;
        return activity.isFinishing();
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * "Show (season 3)" gives " #3". Text without a closing ")" after "(season " gives "".
     */
    public static String seasonNumber(String s) {
        String n = substring(s, "(season ", ")");
        return !n.isEmpty() ? (" #" + n) : n;
    }

    private static String substring(String s, String start, String end) {
        int from = s.indexOf(start);
        if (from != -1) {
            from += start.length();
            int to = s.indexOf(end, from);
            if (to != -1) return s.substring(from, to).trim();
        }
        return "";
    }

}
