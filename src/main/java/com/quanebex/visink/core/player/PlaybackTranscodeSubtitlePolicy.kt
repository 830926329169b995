/*
 * Rewrites or inspects a media URL's query string so the subtitle method is Encode and the
 * subtitle stream index matches a given value. It splits at the first '?', matches names ignoring
 * case, and drops blank segments.
 */
package com.quanebex.visink.core.player

/**
 * Conservative URL editor for Encode-mode subtitle switches.
 *
 * It only normalizes the SubtitleMethod and SubtitleStreamIndex query
 * parameters and keeps the other non-blank query parameters unchanged.
 */
internal object PlaybackTranscodeSubtitlePolicy {
    fun ensureEncode(url: String, subtitleStreamIndex: Int): String {
        // A negative index leaves the URL exactly as given.
        if (subtitleStreamIndex < 0) return url
        val separator = url.indexOf('?')
        val base = if (separator < 0) url else url.substring(0, separator)
        val query = if (separator < 0) "" else url.substring(separator + 1)
        // Empty segments vanish, so "v?&a=1&" rebuilds as "v?a=1&..." with no stray ampersands.
        val parts = query.split('&').filter { it.isNotBlank() }.toMutableList()

        var methodIndex = parts.indexOfName("SubtitleMethod")
        if (methodIndex < 0) {
            parts += "SubtitleMethod=Encode"
        } else if (!parts[methodIndex].valueOf().equals("Encode", ignoreCase = true)) {
            parts[methodIndex] = "SubtitleMethod=Encode"
        }

        val indexText = subtitleStreamIndex.toString()
        val streamIndex = parts.indexOfName("SubtitleStreamIndex")
        if (streamIndex < 0) {
            parts += "SubtitleStreamIndex=$indexText"
        } else if (parts[streamIndex].valueOf() != indexText) {
            parts[streamIndex] = "SubtitleStreamIndex=$indexText"
        }

        return if (parts.isEmpty()) base else base + "?" + parts.joinToString("&")
    }

    fun hasEncode(url: String): Boolean =
        url.queryParts().any { it.name().equals("SubtitleMethod", ignoreCase = true) && it.valueOf().equals("Encode", ignoreCase = true) }

    fun hasSubtitleStreamIndex(url: String): Boolean =
        url.queryParts().any { it.name().equals("SubtitleStreamIndex", ignoreCase = true) }

    /**
     * Returns null when the parameter is absent or its first value is not an integer.
     */
    fun subtitleStreamIndex(url: String): Int? =
        url.queryParts()
            .firstOrNull { it.name().equals("SubtitleStreamIndex", ignoreCase = true) }
            ?.valueOf()
            ?.toIntOrNull()

    private fun String.queryParts(): List<String> {
        // A URL without '?' has no query parts.
        val query = substringAfter('?', missingDelimiterValue = "")
        return if (query.isEmpty()) emptyList() else query.split('&').filter(String::isNotBlank)
    }

    private fun MutableList<String>.indexOfName(name: String): Int =
        indexOfFirst { it.name().equals(name, ignoreCase = true) }

    private fun String.name(): String = substringBefore('=')
    /**
     * A segment without '=' has an empty value.
     */
    private fun String.valueOf(): String = substringAfter('=', missingDelimiterValue = "")
}
