/*
 * Stream traits that the cache policy uses to choose a range-cache scope.
 */
package com.quanebex.visink.core.player

internal data class PlaybackMediaCacheFacts(
    val deliveryMode: StreamDecision,
    val isHls: Boolean,
    val isLive: Boolean,
    val contentLength: Long?,
)
