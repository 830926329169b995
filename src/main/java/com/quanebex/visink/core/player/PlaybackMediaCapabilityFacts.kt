/*
 * Media properties that the Media3 capability policy maps to container, codec and dimension
 * requirements.
 */
package com.quanebex.visink.core.player

data class PlaybackMediaCapabilityFacts(
    val mediaClass: PlaybackMediaClass,
    val container: String?,
    val videoCodec: String?,
    val audioCodec: String?,
    val videoRange: String?,
    val width: Int?,
    val height: Int?,
    val frameRate: Double?,
)
