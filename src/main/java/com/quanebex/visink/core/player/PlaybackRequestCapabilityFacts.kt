/*
 * Turns a request's chosen media source into capability facts. The source is the one whose id
 * matches mediaSourceId, else the first listed. Its own codec and dimension fields take precedence
 * over those of its first video or audio stream.
 */
package com.quanebex.visink.core.player

import java.net.URI

/**
 * Derives the generic media capability facts from a resolved request.
 */
object PlaybackRequestCapabilityFacts {
    private val HLS_CONTAINERS = setOf("m3u8", "hls")

    fun from(request: PlaybackRequest): PlaybackMediaCapabilityFacts {
        val source =
            request.availableMediaSources.firstOrNull { it.id == request.mediaSourceId }
                ?: request.availableMediaSources.firstOrNull()
        val video = source?.mediaStreams?.firstOrNull { it.kind.equals("Video", ignoreCase = true) }
        val audio = source?.mediaStreams?.firstOrNull { it.kind.equals("Audio", ignoreCase = true) }
        val container = source?.container?.normalizeToken()
        val size = source?.sizeBytes
        val mediaClass =
            when {
                // HLS is checked first, from the container or the URL path extension, so HLS media
                // of any size stays Hls.
                container in HLS_CONTAINERS || request.safePathExtension() in HLS_CONTAINERS -> PlaybackMediaClass.Hls
                // A missing or non-positive size, such as 0, gives LiveOrLengthless before the
                // decision is consulted.
                size == null || size <= 0L -> PlaybackMediaClass.LiveOrLengthless
                request.decision == StreamDecision.DirectStream -> PlaybackMediaClass.GeneratedProgressive
                else -> PlaybackMediaClass.StaticProgressive
            }
        return PlaybackMediaCapabilityFacts(
            mediaClass = mediaClass,
            container = container,
            videoCodec = source?.videoCodec ?: video?.codec,
            audioCodec = source?.audioCodec ?: audio?.codec,
            videoRange = source?.videoRange ?: video?.videoRange,
            width = source?.width ?: video?.width,
            height = source?.height ?: video?.height,
            frameRate = video?.frameRate,
        )
    }

    /**
     * Parses the redacted URL; a parse failure, a null path or an empty extension yields null.
     */
    private fun PlaybackRequest.safePathExtension(): String? =
        runCatching { URI(redactedStreamUrl()).path }
            .getOrNull()
            ?.substringAfterLast('.', "")
            ?.normalizeToken()
            ?.takeIf(String::isNotEmpty)
}
