/*
 * Builds subtitle stream URLs and reduces URLs to their path. streamVttUrl trims trailing slashes
 * from the server URL, takes the media source segment from mediaSourceSegment, and percent-encodes
 * the item id and that segment.
 */
package com.quanebex.visink.core.player

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object PlaybackSubtitleLocatorPolicy {
    private const val MEDIA_SOURCE_PREFIX = "mediasource_"

    fun streamVttUrl(
        serverUrl: String,
        itemId: String,
        mediaSourceId: String?,
        subtitleIndex: Int,
    ): String {
        val normalizedServerUrl = serverUrl.trimEnd('/')
        val resolvedMediaSourceId = mediaSourceSegment(itemId, mediaSourceId)
        return "$normalizedServerUrl/Videos/${encode(itemId)}/" +
            "${encode(resolvedMediaSourceId)}/Subtitles/$subtitleIndex/Stream.vtt"
    }

    // Falls back to the prefixed item id when the media source id is blank or just repeats the item id.
    fun mediaSourceSegment(
        itemId: String,
        mediaSourceId: String?,
    ): String {
        // A null id becomes empty and so takes the fallback; for example, ("abc", "ABC") gives
        // "mediasource_abc", and ("abc", " mediasource_x ") gives "mediasource_x".
        val normalized = mediaSourceId?.trim().orEmpty()
        return when {
            normalized.startsWith(MEDIA_SOURCE_PREFIX, ignoreCase = true) -> normalized
            normalized.isNotEmpty() && !normalized.equals(itemId, ignoreCase = true) -> normalized
            else -> "$MEDIA_SOURCE_PREFIX$itemId"
        }
    }

    // Drops query, fragment, scheme and authority, leaving only the path.
    fun pathOnly(url: String): String {
        val pathEnd = listOf(url.indexOf('?'), url.indexOf('#'))
            .filter { it >= 0 }
            .minOrNull()
            ?: url.length
        val pathAndAuthority = url.substring(0, pathEnd)
        val schemeSeparator = pathAndAuthority.indexOf("://")
        if (schemeSeparator < 0) return pathAndAuthority
        val pathStart = pathAndAuthority.indexOf('/', schemeSeparator + 3)
        return if (pathStart < 0) "/" else pathAndAuthority.substring(pathStart)
    }

    /**
     * URLEncoder does form encoding, which turns spaces into '+'; the replace makes "a b" into
     * "a%20b" for path segments.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
}
