package com.quanebex.visink.core.player

/** 记忆的播放偏好。 */
data class PlaybackRememberedSelection(
    val mediaSourceId: String? = null,
    val mediaSourceName: String? = null,
    val audioStreamIndex: Int? = null,
    val audioLanguage: String? = null,
    val subtitleStreamIndex: Int? = null,
    val subtitleLanguage: String? = null,
    val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic
)
