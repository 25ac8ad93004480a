package obmevio.omega.model

/**
 * Ids joined into one path value, e.g. a list_with_details direction "a;b;c".
 */
object ID {
    @JvmStatic
    fun join(a: String, b: String): String = "$a;$b"
}
