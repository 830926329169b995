/*
 * Holds the parameters for resolving playback of one item. Every field except itemId has a
 * default, so callers set only what they change, and the class is Serializable.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class PlaybackResolveRequest(
    val itemId: String,
    val audioStreamIndex: Int? = null,
    val subtitleStreamIndex: Int? = null,
    val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference =
        PlaybackSubtitleDeliveryPreference.Automatic,
    val startPositionTicks: Long? = null,
    val mediaSourceId: String? = null,
    val enableTranscoding: Boolean = false,
    val forceVideoEncoding: Boolean = false,
    val maxStreamingBitrate: Long? = null,
) : Serializable
