/*
 * Holds optional track attributes, each field defaulting to null when unknown.
 */
package com.quanebex.visink.core.player

data class PlaybackTrackFingerprint(
    val codec: String? = null,
    val language: String? = null,
    val channels: Int? = null,
    val sampleRate: Int? = null,
    val displayTitle: String? = null,
)
