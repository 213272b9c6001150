/*
 * Normalises search text: "  road   band " becomes "road band".
 */
package com.melterio.auto.youtube

object SearchQueryNormalizer {
    private val whitespace = Regex("\\s+")

    /** Trims and collapses whitespace, so a blank query becomes empty. */
    fun normalize(query: String): String = query.trim().replace(whitespace, " ")
}
