/*
 * Transcoded streams always skip the cache. Other streams skip it when the path, lowercased and
 * with the query removed, ends in .m3u8 or contains /hls.
 */
package com.quanebex.visink.core.player

import java.util.Locale

internal object PlaybackCachePolicy {
    fun shouldBypassCache(
        decision: StreamDecision,
        streamUrl: String,
    ): Boolean {
        if (decision == StreamDecision.Transcode) {
            return true
        }
        val normalizedUrl = streamUrl.substringBefore('?').lowercase(Locale.ROOT)
        return normalizedUrl.endsWith(".m3u8") || normalizedUrl.contains("/hls")
    }
}
