/*
 * Limits text length; shorter text comes back whole, and a negative max throws.
 */
package util

object StringUtils {
    /** At most [max] characters of [text]. */
    @JvmStatic
    fun truncate(max: Int, text: String): String = text.take(max)
}
