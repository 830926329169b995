/*
 * Immutable playback choice of media source, audio and subtitle stream indices, plus optional
 * preferred source name and languages. Subtitle delivery defaults to Automatic.
 */
package com.quanebex.visink.core.detail

import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference

data class ItemDetailPlaybackSelection(
    val mediaSourceId: String?,
    val audioStreamIndex: Int?,
    val subtitleStreamIndex: Int?,
    val preferredMediaSourceName: String? = null,
    val preferredAudioLanguage: String? = null,
    val preferredSubtitleLanguage: String? = null,
    val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
)
