/*
 * Wraps a mutable Jackson ObjectNode whose fields are keyed by opaque ids and reads it through
 * path(), so missing fields yield defaults rather than exceptions. Identity is the "ID" field
 * alone. join and the companion's merge deep-merge updates into the node in place. Derived values
 * are computed on each call from the fields plus Helpers and the current time: release state,
 * class ids, normalised image URLs, ratings and per-person perception. The companion builds
 * instances and hands out the shared EMPTY_MEM and AUTH_REQUIRED instances when a lookup fails or
 * input is not a JSON object.
 */
package obmevio.omega.model

import android.util.Pair
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.Json
import obmevio.omega.pages.details.Rating
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Helpers

data class Mem(val node: ObjectNode) {

    enum class State {
        InPlans,
        InTheaters,
        Released,
        Unknown
    }

    companion object {

        /**
         * Shared instances built by the no-argument constructor: resolve returns EMPTY_MEM when
         * nothing matches, and json() returns AUTH_REQUIRED for null or non-object input.
         */
        var EMPTY_MEM = Mem()
        var AUTH_REQUIRED = Mem()

        /**
         * Returns a new array on each call; fullDetails() holds all 12 of these keys plus 12 more.
         */
        fun details(): Array<String> {
            return arrayOf("hd1OgVEIT4mm4H-8dbx_mw", "SeBoOFVlTXWzqIWlwlJWpQ",
                    "J_idf4PaR7WBF8v-z2zaxA",
                    "TluxwFsoTJ-4qHTm3K2yBA", "6ZihyIJQQ02C_lbKklrVSw", "wpokcQiMQPG0C3JPiFTCQg", "f5VR4LA4QGaBfMvLX4Bodw", "h8J4I1DeTc2RBZEc1J4jWg", "mw93ObbCQ82AjKRN-q_GMw",
                    "T_FTBnA-SZmaMfO7kTxVAQ", "2EQcwQHmQMWWr1ApR-UhoA", "dMprQmSRSQ2ezUuEW378vA")
        }

        fun fullDetails(): Array<String> {
            return arrayOf("hd1OgVEIT4mm4H-8dbx_mw", "VrreqOcnSS-QXy2GSybVuQ", "SeBoOFVlTXWzqIWlwlJWpQ",
                    "t69OHu8kR6mF5-pgurNEgQ", "J_idf4PaR7WBF8v-z2zaxA",
                    "g7C-tII7Tvq27ThkpiT06w", "MM8Sa33VQiSeRvonELywTQ",
                    "854zYzvaR5SC0MUUtQFN5g", "UfyxX5FLT6q8xX8e1Qiftw", "-mjddhNxTZClVasMR627ig", "MzYlE4aZRUOixV1hEo2vdg", "YZWtEFK7TQCMeW6LoXB8QQ",
                    "TluxwFsoTJ-4qHTm3K2yBA", "-RU3QjV4RmOs3ZRNRA76zQ", "sts9joMeT-i7bMx2IfLz2g",
                    "6ZihyIJQQ02C_lbKklrVSw", "wpokcQiMQPG0C3JPiFTCQg", "f5VR4LA4QGaBfMvLX4Bodw", "h8J4I1DeTc2RBZEc1J4jWg", "mw93ObbCQ82AjKRN-q_GMw",
                    "T_FTBnA-SZmaMfO7kTxVAQ", "gjXAUEZGRfCAJWKC3nbcPQ",
                    "2EQcwQHmQMWWr1ApR-UhoA", "dMprQmSRSQ2ezUuEW378vA")
        }

        /**
         * JvmOverloads gives Java callers a two-argument form; the label goes under the key
         * label() reads, and prop, when given, adds one extra string field.
         */
        @JvmOverloads
        fun of(id: String, label: String, prop: Pair<String, String>? = null): Mem {
            val node = Json.mapper.createObjectNode()
            node.put("ID", id)
            node.put("SeBoOFVlTXWzqIWlwlJWpQ", label)
            if (prop != null) {
                node.put(prop.first, prop.second)
            }
            return Mem(node)
        }

        fun of(node: JsonNode): Mem {
            return Mem(node)
        }

        /**
         * Uses the id as its own label, so of("x") has ID and label both "x".
         */
        fun of(id: String): Mem {
            return Mem.of(id, id)
        }

        /**
         * Merges into a fresh Mem rather than wrapping, so the result holds deep copies of node's
         * values and later edits to either side do not reach the other.
         */
        fun copy(node: ObjectNode): Mem {
            val copy = Mem()
            copy.join(node)
            return copy
        }

        /**
         * Recursive deep merge into cur: for example cur {a:{x:1,y:2}} with update {a:{y:3},b:[1]}
         * becomes {a:{x:1,y:3},b:[1]}.
         */
        private fun merge(cur: ObjectNode, update: ObjectNode) {
            val fields = update.fieldNames()
            while (fields.hasNext()) {
                val field = fields.next()
                val jExisting = cur.get(field)
                // Deep-copied so cur never shares a subtree with update.
                val jUpdated: JsonNode = update.get(field).deepCopy()
                if (jExisting == null) {
                    cur.put(field, jUpdated)
                } else {
                    // Only when both sides are objects are they merged field by field; arrays and
                    // scalars replace the old value whole.
                    if (jExisting.isObject && jUpdated.isObject) {
                        Mem.merge(jExisting as ObjectNode, jUpdated as ObjectNode)
                    } else {
                        cur.put(field, jUpdated)
                    }
                }
            }
        }

        fun json(data: String): Mem {
            return Mem.json(Json.unserialize(data))
        }

        /**
         * An object is wrapped as is, so edits through the Mem change the caller's node; anything
         * else returns the shared AUTH_REQUIRED instance rather than a new one.
         */
        fun json(data: JsonNode?): Mem {
            return if (data != null && data.isObject) {
                Mem(data as ObjectNode)
            } else Mem.AUTH_REQUIRED
        }
    }

    constructor() : this(Json.objectNode())

    /**
     * Any non-object input, including null, falls back to a node from Json.objectNode(), so node
     * is always an ObjectNode.
     */
    constructor(node: JsonNode?) : this(if (node != null && node.isObject) {
        node as ObjectNode
    } else {
        Json.objectNode()
    })

    /**
     * Identity is the ID text alone: two Mems with equal IDs are equal even if every other field
     * differs, which keeps hashCode consistent with equals.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is Mem && this.id() == other.id()
    }

    override fun hashCode(): Int {
        return this.id().hashCode()
    }

    /**
     * Mutates this Mem's node in place; see merge for how nested objects combine.
     */
    fun join(data: ObjectNode) {
        merge(node, data)
    }

    fun id(): String {
        // path() gives a missing node whose text is empty, so a Mem without ID has id "".
        return node.path("ID").asText()
    }

    fun haveFilmLinks(): Boolean {
        // True if either the "have:"-prefixed flag is true or the plain field holds non-empty
        // text.
        return json().path("have:2EQcwQHmQMWWr1ApR-UhoA").asBoolean(false)
                || json().path("2EQcwQHmQMWWr1ApR-UhoA").asText("").isNotEmpty()
    }

    /**
     * Checks run in order: a recent premiere for the listed class wins, then a known release date
     * decides Released versus InPlans, and without a release date Helpers.isCurrentOrFuture gives
     * Unknown, otherwise the code "5" or "4" means Released.
     */
    fun state(): State {
        val premiere = Helpers.premiereOnly(this)
        if (premiere != null) {
            val diff = System.currentTimeMillis() - premiere.timeInMillis
            // 28 days is 2,419,200,000 ms; a premiere at this instant (diff 0) or in the future
            // fails diff > 0.
            if (isClass(*arrayOf("GRtou1sGQr-n88G1RkVxRQ")) && diff > 0 && diff < 28L * 24 * 60 * 60 * 1000) {
                return State.InTheaters
            }
        }
        val release = Helpers.releaseOnly(this)
        if (release == null) {
            if (Helpers.isCurrentOrFuture(this)) {
                return State.Unknown
            }
            return when (string("T_FTBnA-SZmaMfO7kTxVAQ")) {
                "5", "4" -> State.Released
                else -> State.Unknown
            }
        } else {
            // A release at exactly this millisecond gives diff 0 and so InPlans.
            return if (System.currentTimeMillis() - release.timeInMillis > 0) {
                State.Released
            } else {
                State.InPlans
            }
        }
    }

    /**
     * Follows the release branch of state(), except that with no release date a Mem currently in
     * theaters counts as not released.
     */
    fun haveRelease(): Boolean {
        val release = Helpers.releaseOnly(this)
        if (release == null) {
            return if (Helpers.isCurrentOrFuture(this) || this.inTheaters()) {
                false
            } else when (string("T_FTBnA-SZmaMfO7kTxVAQ")) {
                "5", "4" -> true
                else -> false
            }
        } else {
            return System.currentTimeMillis() - release.timeInMillis > 0
        }
    }

    fun inTheaters(): Boolean {
        val premiere = Helpers.premiereOnly(this)
        if (premiere != null) {
            val diff = System.currentTimeMillis() - premiere.timeInMillis
            // Same 28-day window as state(), but without the class check.
            return diff > 0 && diff < 28L * 24 * 60 * 60 * 1000
        }
        return false
    }

    /**
     * Takes the first element when the class field is an array; text is returned as is, an object
     * gives its "ID", and anything else gives "".
     */
    fun clazz(): String {
        var cn = node.path("6ZihyIJQQ02C_lbKklrVSw")
        if (cn.isArray) {
            cn = cn.path(0);
        }
        return if (cn.isTextual) {
            cn.asText()
        } else {
            cn.path("ID").asText("")
        }
    }

    /**
     * Collects every non-blank class id, an object's from its "ID"; any other value is read as
     * text.
     */
    private fun classes(): Set<String> {
        val set = mutableSetOf<String>()
        val cn = node.path("6ZihyIJQQ02C_lbKklrVSw")
        if (cn.isArray) {
            cn.forEach {
                val cls = if (it.isObject) it.path("ID").asText(null) else it.asText(null)
                if (cls != null && cls.isNotBlank()) {
                    set.add(cls)
                }
            }
        } else if (cn.isObject) {
            val cls = cn.path("ID").asText(null)
            if (cls != null && cls.isNotBlank()) {
                set.add(cls)
            }
        } else {
            val cls = cn.asText(null)
            if (cls != null && cls.isNotBlank()) {
                set.add(cls)
            }
        }
        return set
    }

    /**
     * True when any class of this Mem appears among the arguments; no arguments gives false, and
     * blank classes never match because classes() drops them.
     */
    fun isClass(vararg classes: String): Boolean {
        return classes().any {
            classes.contains(it)
        }
    }

    /**
     * Unlike the vararg form this does not skip blanks: an empty clazz matches a missing class
     * field, since asText("") then returns its default.
     */
    fun isClass(clazz: String?): Boolean {
        if (clazz != null) {
            val cn = node.path("6ZihyIJQQ02C_lbKklrVSw")
            if (cn.isArray) {
                cn.forEach {
                    // Array elements may be plain ids or objects carrying an "ID".
                    if (clazz == (if (it.isObject) it.path("ID") else it).asText("")) {
                        return true
                    }
                }
            } else if (cn.isObject) {
                return clazz == cn.path("ID").asText("")
            } else if (clazz == cn.asText("")) {
                return true
            }
        }
        return false
    }

    fun haveLabel(): Boolean {
        return node.path("SeBoOFVlTXWzqIWlwlJWpQ").asText("").isNotEmpty()
    }

    fun label(): String {
        return node.path("SeBoOFVlTXWzqIWlwlJWpQ").asText("")
    }

    fun labelOriginal(): String? {
        return node.path("t69OHu8kR6mF5-pgurNEgQ").asText(null)
    }

    fun pluralOrLabel(): String {
        return node.path("MDIkpRjiTOmHCRw-ayBeKw").asText("")
                .ifEmpty { node.path("SeBoOFVlTXWzqIWlwlJWpQ").asText("") }
    }

    fun haveVisual(): Boolean {
        return node.path("J_idf4PaR7WBF8v-z2zaxA").asText("").isNotEmpty()
    }

    fun visual(): String {
        // When the image field is missing, falls back to visualClass(null), so haveVisual() can be
        // false while this still returns a URL.
        return visualPure("J_idf4PaR7WBF8v-z2zaxA") ?: visualClass(null)
    }

    fun visualOriginal(): String? {
        return visualPure("g7C-tII7Tvq27ThkpiT06w")
    }

    private fun visualPure(id: String): String? {
        val img = node.path(id).asText(null)
        if (img != null) {
            return if (img.startsWith("//localhost:5711/")) {
                "https:" + img.replace("//localhost:5711/", "//media.example/")
            } else if (img.startsWith("//")) {
                "https:" + img
            } else img
        }
        return null
    }

    /**
     * Inserts "small/" after every "/visual/", e.g. ".../visual/x.jpg" becomes
     * ".../visual/small/x.jpg"; URLs already containing "/visual/small/" are returned unchanged.
     */
    private fun imageToSmall(url: String): String {
        return if (!url.contains("/visual/small/")) {
            url.replace("/visual/", "/visual/small/")
        } else url
    }

    fun visualSmall(): String {
        return imageToSmall(visual())
    }

    fun imageToBig(url: String): String {
        return if (!url.contains("/visual/big/")) {
            url.replace("/visual/", "/visual/big/")
        } else url
    }

    fun visualBig(): String {
        return imageToBig(visual())
    }

    fun visualAvatar(): String {
        // Inserts "avatar/" in the same way (visualBigAvatar uses "avatar/big/") and falls back to
        // the square class picture with a fixed default class id.
        return visualPure("J_idf4PaR7WBF8v-z2zaxA")?.replace("/visual/", "/visual/avatar/")
                ?: visualClassSquare("Kk_-My1oTga88aAfVPd2VQ")
    }

    fun visualBigAvatar(): String {
        return visualPure("J_idf4PaR7WBF8v-z2zaxA")?.replace("/visual/", "/visual/avatar/big/")
                ?: visualClassSquare("Kk_-My1oTga88aAfVPd2VQ")
    }

    /**
     * get(0) is null when the class field is missing, empty or not an array, so a single non-array
     * class is ignored here, unlike clazz(); the URL comes from the first class id, else from def,
     * else the no-visual picture.
     */
    fun visualClass(def: String?): String {
        val at = node.path("6ZihyIJQQ02C_lbKklrVSw").get(0)
        val clazz = if (at != null) if (at.has("ID")) at.get("ID").asText() else at.asText() else null
        if (clazz != null) {
            return "https://media.example/pics/" + clazz + ".png"
        }
        return def?.let { "https://media.example/pics/" + it + ".png" } ?: "https://media.example/pics/no_visual.png"
    }

    fun visualClassSquare(def: String?): String {
        val at = node.path("6ZihyIJQQ02C_lbKklrVSw").get(0)
        val clazz = if (at != null) if (at.has("ID")) at.get("ID").asText() else at.asText() else null
        if (clazz != null) {
            return "https://media.example/pics/" + clazz + "_square.png"
        }
        return def?.let { "https://media.example/pics/" + it + "_square.png" } ?: "https://media.example/pics/no_visual.png"
    }

    fun poster(): String? {
        // Same segment insertion with "poster/"; null when the poster field is missing.
        return visualPure("MM8Sa33VQiSeRvonELywTQ")?.let {
            if (!it.contains("/visual/poster/")) {
                return it.replace("/visual/", "/visual/poster/")
            }
            return it
        }
    }

    fun posterYT(): String {
        // Builds a YouTube thumbnail URL from the stored video id, or the default picture when the
        // field is missing.
        return string("uML2K8s1R5K5TTZswelsXQ")?.let {
            "https://i.ytimg.com/vi/" + it + "/hqdefault.jpg"
        } ?: "https://media.example/pics/no_visual.png"
    }

    fun ratings(): List<Rating> {
        val list = mutableListOf<Rating>()

        // Each array element is itself a JSON string, parsed on its own; elements that are null or
        // fail to parse are skipped, and the rest keep their order.
        val node = json().path("mw93ObbCQ82AjKRN-q_GMw")
        for (item in node) {
            parseRating(item.asText(null))?.let {
                list.add(it)
            }
        }
        return list
    }

    private fun parseRating(data: String?): Rating? {
        if (data == null) {
            return null
        }

        return try {
            // Any failure here, from a null parse result to non-numeric rating or votes text, is
            // caught and yields null.
            val node = Json.unserialize(data)!!
            val rating = node.path("rating").asText("0").toFloat()
            // Rounded to one decimal: 7.46 becomes round(74.6) = 75, then 7.5; zero or negative
            // ratings become 0.0.
            val ratio = if (rating > 0) (Math.round(rating * 10) / 10.0) else 0.0
            val votes = node.path("votes").asText("0").toLong().let {
                if (it > 0) it else 0
            }
            val clazz = node.path("source").asText(null)
            // The source name picks, through C.link, which field of this Mem holds the rating's
            // link; a missing link field gives a null url.
            val url = json().path(C.link(clazz)).asText(null)
            return Rating(clazz, votes, ratio, url)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only for an authenticated Person: a plain-text field is returned as one shared value,
     * otherwise the entry under Person.id() is read as text or via its "ref"; anything else gives
     * null.
     */
    fun perception(): String? {
        return if (Person.isAuthenticated()) {
            val field = node.path("hd1OgVEIT4mm4H-8dbx_mw")
            if (field.isTextual) {
                field.asText(null)
            } else {
                val entry = field.path(Person.id())
                if (entry.isTextual) entry.asText(null) else entry.path("ref").asText(null)
            }
        } else null
    }

    /**
     * Stores id under the current person's key, replacing a non-object field with a new object and
     * so dropping any shared text value; does nothing when not authenticated.
     */
    fun perception(id: String) {
        if (Person.isAuthenticated()) {
            val field = node.path("hd1OgVEIT4mm4H-8dbx_mw")
            val updated = if (field.isObject) {
                field as ObjectNode
            } else {
                node.putObject("hd1OgVEIT4mm4H-8dbx_mw")
            }
            updated.put(Person.id(), id)
        }
    }

    fun label(n: String): String {
        // Reads the label of the nested object under n; if that child is not an object, the lookup
        // runs on the constructor's fallback node instead.
        return Mem(node.path(n)).label()
    }

    fun string(n: String): String? {
        return node.path(n).asText(null)
    }

    fun string(n: String, defaultValue: String): String {
        return node.path(n).asText(defaultValue)
    }

    /**
     * Missing or non-numeric fields give 0.
     */
    fun asLong(n: String): Long {
        return node.path(n).asLong()
    }

    /**
     * A non-array field gives a new detached array, so adding to it does not change this Mem's
     * node.
     */
    fun array(n: String): ArrayNode {
        val node = node.path(n)
        if (node.isArray) {
            return node as ArrayNode
        }
        return Json.mapper.createArrayNode()
    }


    fun debug(): String {
        return node.toString()
    }

    /**
     * The id is the first element of a non-empty array or else the field's text; a missing field,
     * or an id absent from pool, gives the shared EMPTY_MEM.
     */
    fun resolve(pool: Map<String, Mem>, key: String): Mem {
        val node = node.path(key)
        val id = if (node.isArray && node.size() > 0) {
            node.get(0).asText()
        } else {
            node.asText(null)
        }
        if (id == null) {
            return EMPTY_MEM
        }
        return pool[id] ?: return EMPTY_MEM
    }

    fun resolve(key: String, subKey: String): String? {
        return node.path(key).path(subKey).asText(null)
    }

    /**
     * Same lookup, but the id sits one level deeper, under key then subKey.
     */
    fun resolve(pool: Map<String, Mem>, key: String, subKey: String): Mem {
        val id = node.path(key).path(subKey).asText(null)
        return if (id != null) {
            pool[id] ?: EMPTY_MEM
        } else {
            EMPTY_MEM
        }
    }

    /**
     * Returns the live node, not a copy, so changes made through it change this Mem.
     */
    fun json(): ObjectNode {
        return node
    }

    fun toJson(): String {
        // A null serializer result is turned into an exception rather than returned.
        return Json.serialize(node) ?: throw RuntimeException("should not happen")
    }

}
