/*
 * Overlays a stored marker record onto playback enhancements, replacing the intro or outro only
 * when the stored value is in range.
 */
@file:JvmName("PlaybackMarkerStoreKt")

package com.quanebex.visink.core.player

fun PlaybackEnhancements.withLocalMarkers(
    record: PlaybackMarkerRecord?,
    durationMs: Long,
): PlaybackEnhancements {
    if (record == null) return this
    val cleanDuration = durationMs.coerceAtLeast(0L)
    val introEnd = record.introEndMs?.takeIf { it > 0L }
    val outroStart = record.outroStartMs?.takeIf { it >= 0L }
    return copy(
        intro = introEnd?.let { PlaybackIntroSegment("Intro", 0L, it) } ?: intro,
        outro = outroStart?.let { start ->
            val end = if (cleanDuration > start) cleanDuration else start + 1L
            PlaybackOutroSegment("Credits", start, end, true)
        } ?: outro,
    )
}
