package obmevio.omega.pages.nearby

/**
 * A Mem received from or shared with a nearby peer: its id, its JSON and when it was stored.
 */
data class Item(val id: String, val json: String = "", val ts: Long = 0)
