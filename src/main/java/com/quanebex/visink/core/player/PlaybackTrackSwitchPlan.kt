/*
 * Immutable result of a track-switch decision, carrying the mode, stream indexes, subtitle
 * delivery preference and transcoding flag.
 */
package com.quanebex.visink.core.player

data class PlaybackTrackSwitchPlan(
    val mode: PlaybackTrackSwitchMode,
    val audioStreamIndex: Int?,
    val subtitleStreamIndex: Int?,
    val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference,
    val forceTranscoding: Boolean,
)
