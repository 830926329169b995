/*
 * Describes what a decoder handles for one MIME type and kind. Its optional size, frame-rate and
 * channel caps default to null, and its profile and level sets default to empty.
 */
package com.quanebex.visink.core.player

public data class PlaybackCodecCapability(
    val mimeType: String,
    val kind: PlaybackCodecKind,
    val profiles: Set<String> = emptySet(),
    val levels: Set<String> = emptySet(),
    val maxWidth: Int? = null,
    val maxHeight: Int? = null,
    val maxFrameRate: Double? = null,
    val maxChannelCount: Int? = null,
)
