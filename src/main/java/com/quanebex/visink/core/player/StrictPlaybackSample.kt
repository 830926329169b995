/*
 * Holds one playback snapshot: a realtime timestamp paired with the media position, plus optional
 * backend, buffering, frame, audio and track readings.
 */
package com.quanebex.visink.core.player

/**
 * Only the two positions are required; every other reading defaults to null when not reported.
 */
data class StrictPlaybackSample(
    val elapsedRealtimeMs: Long,
    val mediaPositionMs: Long,
    val backend: String? = null,
    val isBuffering: Boolean? = null,
    val droppedVideoFrames: Long? = null,
    val decodedVideoFrames: Long? = null,
    val displayedVideoFrames: Long? = null,
    val decodedAudioBuffers: Long? = null,
    val renderedAudioBuffers: Long? = null,
    val nonSilentAudioBuffers: Long? = null,
    val lostAudioBuffers: Long? = null,
    val audioChannels: Int? = null,
    val audioSampleRateHz: Int? = null,
    val selectedAudioTrackId: String? = null,
    val selectedSubtitleTrackId: String? = null,
    val textTrackCount: Int? = null,
    val cueEventCount: Long? = null,
)
