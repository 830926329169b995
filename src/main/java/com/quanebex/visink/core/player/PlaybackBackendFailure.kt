/*
 * Records which backend failed, how it failed, and an optional diagnostic code.
 */
package com.quanebex.visink.core.player

data class PlaybackBackendFailure(
    val backendId: PlaybackBackendId,
    val kind: PlaybackBackendFailureKind,
    val diagnosticCode: String? = null,
)
