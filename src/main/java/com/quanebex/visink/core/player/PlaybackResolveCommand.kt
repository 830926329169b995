/*
 * Bundles everything needed to resolve playback of one item into one immutable value that can be
 * written with Java object serialization.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

/**
 * Only the first six properties are required; every later one defaults to null, false or
 * Automatic, so callers pass just the overrides they need.
 */
data class PlaybackResolveCommand(
    val itemId: String,
    val title: String,
    val itemType: String,
    val seriesId: String?,
    val resumeTicks: Long,
    val sourceRoute: String,
    val maxStreamingBitrate: Long? = null,
    val mediaSourceId: String? = null,
    val audioStreamIndex: Int? = null,
    val subtitleStreamIndex: Int? = null,
    val preferredMediaSourceName: String? = null,
    val preferredAudioLanguage: String? = null,
    val preferredSubtitleLanguage: String? = null,
    val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
    val forceTranscoding: Boolean = false,
    val forceVideoEncoding: Boolean = false,
    val officialRating: String? = null
) : Serializable
