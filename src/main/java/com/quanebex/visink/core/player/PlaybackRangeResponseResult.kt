/*
 * Bundles a range response's byte count, origin ranges and final representation identity.
 */
package com.quanebex.visink.core.player

data class PlaybackRangeResponseResult(
    val bytesWritten: Long,
    val originRanges: List<PlaybackByteRange>,
    val finalIdentity: PlaybackRepresentationIdentity,
)
