package com.quanebex.visink.core.player

internal data class PlaybackOriginRangeResponse(
    val statusCode: Int,
    val range: PlaybackByteRange?,
    val totalLength: Long?,
    val bodyLength: Long?,
    val identity: PlaybackRepresentationIdentity,
)
