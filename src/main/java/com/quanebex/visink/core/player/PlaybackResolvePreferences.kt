/*
 * Pairs an optional streaming bitrate cap with a flag for preferring direct play.
 */
package com.quanebex.visink.core.player

data class PlaybackResolvePreferences(
    val maxStreamingBitrate: Long?,
    val preferDirectPlay: Boolean
)
