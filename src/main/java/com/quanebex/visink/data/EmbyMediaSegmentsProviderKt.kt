/*
 * Converts Emby segment data into the player's intro and outro model. mapPrimarySegment and the
 * IntroTimestamps mapper build PlaybackMediaSegment values and reject missing bounds and empty or
 * reversed ranges. withMediaSegments then takes the first intro and the first outro and copies
 * them into PlaybackEnhancements, keeping any titles already present.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackEnhancements
import com.quanebex.visink.core.player.PlaybackIntroSegment
import com.quanebex.visink.core.player.PlaybackOutroSegment

fun PlaybackEnhancements.withMediaSegments(segments: List<PlaybackMediaSegment>): PlaybackEnhancements {
    // With no segments, the current intro and outro are kept. Otherwise, a kind missing from the
    // list clears the matching field to null.
    if (segments.isEmpty()) return this

    val mappedIntro =
        segments
            .firstOrNull { it.kind == PlaybackMediaSegmentKind.Intro }
            ?.toIntroSegment(intro)

    val mappedOutro =
        segments
            .firstOrNull { it.kind == PlaybackMediaSegmentKind.Outro }
            ?.toOutroSegment(outro)

    return copy(intro = mappedIntro, outro = mappedOutro)
}

internal fun mapPrimarySegment(dto: EmbyMediaSegmentDto): PlaybackMediaSegment? {
    val startTicks = dto.startTicks ?: return null
    val endTicks = dto.endTicks ?: return null
    // Equal bounds are a zero-length segment and are rejected as well.
    if (endTicks <= startTicks) return null

    return PlaybackMediaSegment(
        kind = PlaybackMediaSegmentKind.fromWireValue(dto.type),
        startTicks = startTicks,
        endTicks = endTicks,
    )
}

/**
 * The IntroTimestamps endpoint returns second-based doubles; they are converted
 * here to 100 ns ticks.
 */
internal fun EmbyEpisodeIntroTimestampsDto.toIntroSegment(): PlaybackMediaSegment? {
    val startTicks = introStart?.secondsToTicksOrNull() ?: return null
    val endTicks = introEnd?.secondsToTicksOrNull() ?: return null
    if (endTicks <= startTicks) return null

    return PlaybackMediaSegment(
        kind = PlaybackMediaSegmentKind.Intro,
        startTicks = startTicks,
        endTicks = endTicks,
    )
}

private fun Double.secondsToTicksOrNull(): Long? {
    // NaN and infinities return null here and are never converted.
    if (!isFinite()) return null
    // Example: 12.5 seconds times 10,000,000 gives 125,000,000 ticks.
    val ticks = this * TICKS_PER_SECOND.toDouble()
    // A product outside the Long range returns null instead of being clamped, which is what toLong
    // would do.
    if (ticks > Long.MAX_VALUE.toDouble() || ticks < Long.MIN_VALUE.toDouble()) return null
    // toLong truncates toward zero and drops any fraction of a tick.
    return ticks.toLong()
}

private fun PlaybackMediaSegment.toIntroSegment(
    existing: PlaybackIntroSegment?,
): PlaybackIntroSegment? {
    // The range is checked again on the millisecond values, since those are what the player model
    // stores.
    if (endMs <= startMs) return null
    return PlaybackIntroSegment(
        title = existing?.title ?: "Intro",
        startMs = startMs,
        endMs = endMs,
    )
}

private fun PlaybackMediaSegment.toOutroSegment(
    existing: PlaybackOutroSegment?,
): PlaybackOutroSegment? {
    if (endMs <= startMs) return null
    return PlaybackOutroSegment(
        title = existing?.title ?: "Outro",
        startMs = startMs,
        endMs = endMs,
    )
}

private const val TICKS_PER_SECOND = 10_000_000L
private const val TICKS_PER_MILLISECOND = 10_000L
