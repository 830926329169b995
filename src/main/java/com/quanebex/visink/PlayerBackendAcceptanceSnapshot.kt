/*
 * Holds one immutable set of playback facts: the backend and its state, position and duration,
 * play flags and rate, whether video output and tracks are active, and whether Media3, LibVLC and
 * server transcoding were attempted.
 */
package com.quanebex.visink

import com.quanebex.visink.core.player.PlaybackBackendId
import com.quanebex.visink.core.player.PlaybackBackendState

/**
 * Backend id, state and duration are nullable, so a snapshot can be built before a backend is
 * chosen or a duration is known.
 */
internal data class PlayerBackendAcceptanceSnapshot(
    val backendId: PlaybackBackendId?,
    val state: PlaybackBackendState?,
    val positionMs: Long,
    val durationMs: Long?,
    val playWhenReady: Boolean,
    val isPlaying: Boolean,
    val playbackRate: Float,
    val videoOutputAttached: Boolean,
    val activeVideoTrack: Boolean,
    val activeAudioTrack: Boolean,
    val activeSubtitleTrack: Boolean,
    val media3InstancePresent: Boolean,
    val media3VideoOutputAttached: Boolean,
    val media3Attempted: Boolean,
    val libVlcAttempted: Boolean,
    val serverTranscodeAttempted: Boolean
)
