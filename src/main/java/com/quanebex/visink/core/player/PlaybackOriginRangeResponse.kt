/*
 * Holds an origin's answer to a byte-range request: status, served range, total and body lengths,
 * and representation identity.
 */
package com.quanebex.visink.core.player

data class PlaybackOriginRangeResponse(
    val statusCode: Int,
    val range: PlaybackByteRange?,
    val totalLength: Long?,
    val bodyLength: Long?,
    val identity: PlaybackRepresentationIdentity,
)
