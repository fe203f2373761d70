package unnamed

/**
 * Small string helpers used by the option table and the profile store.
 */
object StringUtils {

    /**
     * Whitespace around the number is ignored: " 5 " gives 5, while "" or "5a" gives null.
     */
    fun toIntOrNull(value: String): Int? = value.trim().toIntOrNull()

    /** Replaces [suffix] at the end of [s] with [replacement]; other strings are returned unchanged. */
    fun replaceSuffix(s: String, suffix: String, replacement: String): String =
        if (s.endsWith(suffix)) s.substring(0, s.length - suffix.length) + replacement else s
}
