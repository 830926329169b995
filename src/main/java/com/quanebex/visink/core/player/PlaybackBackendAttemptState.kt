/*
 * Tracks the current backend and whether Media3, LibVLC and server transcoding were tried.
 */
package com.quanebex.visink.core.player

data class PlaybackBackendAttemptState(
    val currentBackend: PlaybackBackendId? = null,
    val media3Attempted: Boolean = false,
    val libVlcAttempted: Boolean = false,
    val serverTranscodeAttempted: Boolean = false,
)
