/*
 * Holds the current person as static state: IAM is the Mem built from server JSON, and json()
 * falls back to one shared empty object while none is set. onIAM replaces the person, stores the
 * account, refreshes locale and registration, then notifies listeners added with addOnIAM; the
 * listener set is only touched in synchronized methods. The query helpers read fixed keys of the
 * person JSON or of its settings sub-object, with defaults, and country() picks between two fixed
 * arrays for providers and links. Logging in is delegated to the consumer installed with
 * howToLogin.
 */
package obmevio.omega.sebebe;

import android.content.ContentResolver;
import android.provider.Settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import obmevio.omega.Application;
import obmevio.omega.Json;
import obmevio.omega.SharedConfig;
import obmevio.omega.functions.Consumer;
import obmevio.omega.model.C;
import obmevio.omega.model.Mem;

/**
 * Currently authenticated person.
 */

public class Person {
    public static final String TAG = "Person";
    public static Mem IAM;
    /**
     * login() dereferences this, so it must be installed before the first login.
     */
    static Consumer<Void> howToLogin;
    /**
     * Returned by json() while IAM is null and shared by all callers.
     */
    private static ObjectNode ANONYMOUS = Json.INSTANCE.getMapper().createObjectNode();
    /**
     * Each listener is kept once by equality; notification order is unspecified.
     */
    private static Set<Consumer<Mem>> onIAMs = new HashSet<>();
    public static void howToLogin(Consumer<Void> login) {
        howToLogin = login;
    }

    /**
     * When true, Function.http sends nothing without an authenticated person and calls login()
     * instead.
     */
    public static boolean disallowAnonymous = false;
    public static void login() {
        howToLogin.accept(null);
    }

    public static String id() {
        return IAM != null ? IAM.id() : "";
    }

    public static ObjectNode json() {
        return IAM != null ? IAM.json() : ANONYMOUS;
    }

    /**
     * Needs only an "ID" field, while isAuthenticated needs non-empty text there: {"ID":""} is
     * connected but not authenticated.
     */
    public static boolean isConnected() {
        return IAM != null && IAM.json().has("ID");
    }

    public static boolean isAuthenticated() {
        return IAM != null && !IAM.json().path("ID").asText("").isEmpty();
    }

    public static boolean isAnonymous() {
        return IAM != null && IAM.json().path("MHI4XsLTSM6haPVSdqNaWA").asBoolean(false);
    }

    /**
     * IAM is assigned first, so the storing, locale and registration steps and every listener see
     * the new person.
     */
    synchronized static void onIAM(JsonNode json) {
        Mem mem = IAM = Mem.Companion.of(json);
        ConnectorHttp.storeAccount();
        SharedConfig.updateLocale(Application.applicationContext);
        SharedConfig.sendRegistrationToServer();
        for (Consumer<Mem> onIAM: onIAMs)
            onIAM.accept(mem);
    }

    /**
     * A new listener is called at once with the current person, so late registrants miss nothing;
     * adding the same one again neither re-registers nor re-fires it. The listener is returned for
     * later removal.
     */
    synchronized public static Consumer<Mem> addOnIAM(Consumer<Mem> onIAM) {
        if (onIAM == null) return null;
        if (onIAMs.add(onIAM) && IAM != null)
            onIAM.accept(IAM);
        return onIAM;
    }

    synchronized public static void removeOnIAM(Consumer<Mem> onIAM) {
        if (onIAM == null) return;
        onIAMs.remove(onIAM);
    }

    public static String backgroundUri() {
        // Null unless authenticated.
        if (Person.isAuthenticated()) {
            return IAM.string("IOYIJ6AJQJCQb-pQmfYlQg"); // background uri
        }
        return null;
    }
    public static boolean isDeveloper() {
        return IAM != null && IAM.json().path("isDeveloper").asBoolean(false);
    }

    public static String country() {
        // A person who is not authenticated always gets the fixed default value.
        return Person.isAuthenticated() ? IAM.string("sts9joMeT-i7bMx2IfLz2g", "R_ULONLnRbu06S1LeF7xNg") : "R_ULONLnRbu06S1LeF7xNg";
    }
    public static String countryISO() {
        // Reads IAM directly, so a person must be set.
        return IAM.string("sts9joMeT-i7bMx2IfLz2g.ISO", "us");
    }

    public static String language() {
        return Person.isAuthenticated() ? IAM.string("q4iLKVYmSoibImJ_9kOqBQ", "DETd0SiBRSu20zzJuQBVrQ") : "DETd0SiBRSu20zzJuQBVrQ";
    }
    public static String languageISO() {
        // Falls back to the system language code, such as "en".
        String system = Locale.getDefault().getLanguage();
        return IAM.string("q4iLKVYmSoibImJ_9kOqBQ.ISO", system);
    }

    private static String providersRU[] = new String[]{
            "8dwi9RmMTuCthemDqrrZvQ", "A1usE7DUSpG4RtG6GjgW4A",
            "ZmrbvPQuQvG5uj_l5PC_eA", "Pbvx3ExeS1KERSUCmRkRlg", "00WtN6eHRdeUo_GKmMlCgA"};

    private static String providersEN[] = new String[]{
            "A1usE7DUSpG4RtG6GjgW4A",
            "ZmrbvPQuQvG5uj_l5PC_eA", "00WtN6eHRdeUo_GKmMlCgA", "Pbvx3ExeS1KERSUCmRkRlg"};

    /**
     * One fixed country value selects the first array; any other value, including the default,
     * selects the second.
     */
    public static String[] providers() {
        String country = country();
        switch (country) {
            case "fN5DIstdTZCKrAuvgsUwSw": return providersRU;
            default: return providersEN;
        }
    }

    private static String linksRU[] = new String[]{
            "SAsoXgaZQwSGIM3vowrc3w", "b_pdBTSXQIWKrxvfDsFXfA", "BXKzUVhBTcyScHLeEO7_LA",
            "KMYvyk5KRoGskYIcTTjKxg", "9nIXKAvxTvSdRcwKZLuV2g", "dfom_LtZQC-5y5AQ1Ayqig"};

    private static String linksEN[] = new String[]{
            "b_pdBTSXQIWKrxvfDsFXfA", "BXKzUVhBTcyScHLeEO7_LA",
            "9nIXKAvxTvSdRcwKZLuV2g", "KMYvyk5KRoGskYIcTTjKxg", "dfom_LtZQC-5y5AQ1Ayqig"};

    public static String[] links() {
        String country = country();
        switch (country) {
            case "fN5DIstdTZCKrAuvgsUwSw": return linksRU;
            default: return linksEN;
        }
    }

    public static boolean haveFreeVideoContent() {
        return json().path("zlJv87kMS7SkO8m01tBqVQ").asBoolean(false);
    }

    public static void stringToSetting(String setting, String value) {
        // Needs IAM to be set.
        Person.IAM.json().put(setting, value);
    }
    public static String settingToString(String setting, String notSet) {
        return settings().path(setting).asText(notSet);
    }
    public static void booleanToSetting(String setting, boolean value) {
        JsonNode s = settings();
        // Writes only when settings is an object; with no settings object the call does nothing.
        if (s.isObject()) ((ObjectNode)s).put(setting, value);
    }
    public static boolean settingToBoolean(String setting, boolean notSet) {
        return settings().path(setting).asBoolean(notSet);
    }
    public static JsonNode settings() {
        return json().path("t_zkn7BlRmW0pRSC3Itp5Q");
    }

    /**
     * Collects each id from C.PROVIDERS whose settings flag is true; when none is, a single fixed
     * id is returned, so the list is never empty.
     */
    public static List<String> contentProviders() {
        List<String> providers = new ArrayList<>();
        JsonNode json = settings();
        for (String id: C.PROVIDERS) {
            if (json.path(id).asBoolean(false)) providers.add(id);
        }
        if (providers.isEmpty())
            providers.add("Yd2heDmQBP8G1JWg_AmNPg");
        return providers;
    }

    public static boolean isTest(final ContentResolver cr) {
        // A null resolver counts as not a test; otherwise only the exact text "true" does.
        if (cr == null) return false;
        // Flag set on Firebase Test Lab devices.
        String testLabSetting = Settings.System.getString(cr, "firebase.test.lab");
        return "true".equals(testLabSetting);
    }
}
