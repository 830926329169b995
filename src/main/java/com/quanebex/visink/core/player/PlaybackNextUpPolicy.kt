/*
 * Decides when a next-up prompt appears, how long its countdown runs and which item it offers,
 * using durations, positions and a launch context. Each function reads only its arguments and the
 * constants below, so callers may call them in any order.
 */
package com.quanebex.visink.core.player

import com.quanebex.visink.core.artwork.ArtworkResource

object PlaybackNextUpPolicy {
    const val THRESHOLD_MS = 30_000L
    const val AUTO_ADVANCE_MS = 15_000L
    const val FALLBACK_APPEAR_REMAINING_MS = THRESHOLD_MS
    const val TRUSTED_OUTRO_MAX_REMAINING_MS = 120_000L
    const val NATURAL_END_COUNTDOWN_MS = 8_000L
    const val START_POSITION_TICKS = 0L

    /**
     * Example: duration 1_500_000 with outro 1_440_000 leaves 60_000 remaining, which is inside
     * 8_000..120_000, so the outro start is used. Outro 1_495_000 leaves only 5_000, so it falls
     * back to 1_470_000.
     */
    fun appearAtMs(durationMs: Long, outroStartMs: Long?, trustOutro: Boolean = false): Long {
        val duration = durationMs.coerceAtLeast(0L)
        val fallback = (duration - FALLBACK_APPEAR_REMAINING_MS).coerceAtLeast(0L)
        val outro = outroStartMs ?: return fallback
        if (outro < 0L || outro >= duration) return fallback
        val remaining = duration - outro
        val maxRemaining = if (trustOutro) duration else TRUSTED_OUTRO_MAX_REMAINING_MS
        return if (remaining in NATURAL_END_COUNTDOWN_MS..maxRemaining) outro else fallback
    }

    /**
     * Remaining time is clamped to 0..15_000, so duration 100_000 at position 95_000 gives 5_000.
     */
    fun autoAdvanceMs(durationMs: Long, positionMs: Long): Long {
        return (durationMs.coerceAtLeast(0L) - positionMs.coerceAtLeast(0L))
            .coerceAtLeast(0L)
            .coerceAtMost(AUTO_ADVANCE_MS)
    }

    fun countdownForPosition(durationMs: Long, positionMs: Long, isPlaying: Boolean): Long? {
        // Null means no countdown: playback is paused, the duration is unknown, or more than 30
        // seconds remain.
        if (!isPlaying || durationMs <= 0L) return null
        val remaining = (durationMs - positionMs.coerceAtLeast(0L)).coerceAtLeast(0L)
        return remaining.takeIf { it <= THRESHOLD_MS }
    }

    fun countdownForNaturalEnd(hasNextItem: Boolean): Long? = NATURAL_END_COUNTDOWN_MS.takeIf { hasNextItem }

    fun candidateFromLaunchContext(
        currentItemId: String,
        context: PlaybackLaunchContext?,
    ): PlaybackNextUpItem? {
        if (context == null) return null
        // A blank id, or an id equal to the current item, yields no candidate.
        val nextItemId = context.nextItemId?.takeIf(String::isNotBlank) ?: return null
        if (nextItemId == currentItemId) return null
        val nextEntry = context.episodeChain.firstOrNull { it.id == nextItemId }
        return PlaybackNextUpItem(
            id = nextItemId,
            title = context.nextDisplayTitle?.takeIf(String::isNotBlank)
                ?: nextEntry?.title.orEmpty(),
            subtitle = context.nextDisplaySubtitle.orEmpty(),
            badge = nextEntry?.episodeNumber?.let { "E$it" }.orEmpty(),
            overview = context.nextOverview.orEmpty(),
            artwork = context.nextImageUrl?.takeIf(String::isNotBlank)?.let(::ArtworkResource),
        )
    }

    fun startPositionTicks(): Long = START_POSITION_TICKS
}
