/*
 * Holds the playback settings and turns them into resolve inputs. applyTo copies the launch
 * context with a resume position and forced transcoding taken from these settings, then builds a
 * request capped at the chosen bitrate. sanitized clamps values before they are used.
 */
package com.quanebex.visink.core.player

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class PlaybackPreferences(
    val bitrateCap: BitrateCap = BitrateCap.Unlimited,
    val directPlayEnabled: Boolean = true,
    val hardwareDecodeEnabled: Boolean = true,
    val autoPlayNext: Boolean = true,
    val resumePlayback: Boolean = true,
    val skipIntro: Boolean = true,
    val skipOutro: Boolean = false,
    val episodePreviewEnabled: Boolean = false,
    val seekStepMs: Long = 10_000L,
    val subtitleScalePercent: Int = 100,
) {
    fun toPlaybackResolvePreferences(): PlaybackResolvePreferences =
        PlaybackResolvePreferences(
            bitrateCap.bitrate,
            directPlayEnabled,
        )

    fun applyTo(launchContext: PlaybackLaunchContext): PlaybackResolveRequest =
        launchContext
            .copy(
                resumeTicks = resumeTicksFor(launchContext.resumeTicks),
                forceTranscoding = !directPlayEnabled,
            )
            .toResolveRequest(bitrateCap.bitrate)

    /**
     * Returns 0 when resume is off or no position was requested; a negative request such as -500
     * becomes 0, while 3000 stays 3000.
     */
    fun resumeTicksFor(requestedResumeTicks: Long?): Long =
        if (resumePlayback) requestedResumeTicks?.coerceAtLeast(0L) ?: 0L else 0L

    fun shouldAutomaticallyPlayNext(): Boolean = autoPlayNext

    /**
     * The seek step is clamped to 5 to 60 seconds, so 2000 becomes 5000 and 90000 becomes 60000.
     */
    fun sanitized(): PlaybackPreferences =
        copy(
            seekStepMs = seekStepMs.coerceIn(5_000L, 60_000L),
            subtitleScalePercent = PlaybackSubtitleScalePolicy.sanitize(subtitleScalePercent),
        )
}
