/*
 * Converts a playback request to a resolve command, and a command to the descriptor used to verify
 * resolution. Launch context values win over the request's resolve options.
 */
@file:JvmName("PlaybackLaunchHandoffKt")

package com.quanebex.visink.core.player

internal fun PlaybackRequest.toPlaybackResolveCommand(): PlaybackResolveCommand {
    // A missing launch context fails with IllegalArgumentException, because the source route and
    // preferences come only from it.
    val context = requireNotNull(launchContext) {
        "Resolved playback requests require a launch context before Activity handoff."
    }
    val resolveRequest = resolveRequest
    // When the context has no resumeTicks, a startPositionMs of 2500 becomes 25,000,000 ticks, and
    // negative positions become 0. The media source comes from the context, then the resolve
    // request, then the request itself. Either side can force transcoding.
    return PlaybackResolveCommand(
        itemId = itemId,
        title = title,
        itemType = itemType,
        seriesId = seriesId,
        resumeTicks = context.resumeTicks ?: (startPositionMs.coerceAtLeast(0L) * TICKS_PER_MILLISECOND),
        sourceRoute = context.sourceRoute,
        maxStreamingBitrate = resolveRequest?.maxStreamingBitrate,
        mediaSourceId = context.mediaSourceId ?: resolveRequest?.mediaSourceId ?: mediaSourceId,
        audioStreamIndex = context.audioStreamIndex ?: resolveRequest?.audioStreamIndex,
        subtitleStreamIndex = context.subtitleStreamIndex ?: resolveRequest?.subtitleStreamIndex,
        preferredMediaSourceName = context.preferredMediaSourceName,
        preferredAudioLanguage = context.preferredAudioLanguage,
        preferredSubtitleLanguage = context.preferredSubtitleLanguage,
        subtitleDeliveryPreference = context.subtitleDeliveryPreference,
        forceTranscoding = context.forceTranscoding || resolveRequest?.enableTranscoding == true,
        forceVideoEncoding = context.forceVideoEncoding || resolveRequest?.forceVideoEncoding == true,
        officialRating = context.officialRating,
    )
}

internal fun PlaybackResolveCommand.toLaunchDescriptor(): PlaybackLaunchDescriptor =
    PlaybackLaunchDescriptor(
        itemId = itemId,
        title = title,
        itemType = itemType,
        seriesId = seriesId,
        resumeTicks = resumeTicks,
        sourceRoute = sourceRoute,
    )

private const val TICKS_PER_MILLISECOND = 10000L
