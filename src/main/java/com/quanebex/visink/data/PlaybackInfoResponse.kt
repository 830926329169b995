package com.quanebex.visink.data

/**
 * Both fields default to null, so a partial response still constructs.
 */
data class PlaybackInfoResponse(
    val MediaSources: List<PlaybackMediaSource>? = null,
    val PlaySessionId: String? = null,
)
