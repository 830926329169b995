/*
 * What a stream needs from a codec: its MIME type plus optional video size, frame rate and range.
 */
package com.quanebex.visink.core.player

public data class PlaybackCodecRequirement(
    val mimeType: String,
    val width: Int? = null,
    val height: Int? = null,
    val frameRate: Double? = null,
    val videoRange: String? = null,
)
