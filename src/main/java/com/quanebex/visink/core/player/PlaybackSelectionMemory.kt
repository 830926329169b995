/*
 * Records a remembered media source, audio and subtitle stream choice, with their languages and a
 * subtitle delivery preference.
 */
package com.quanebex.visink.core.player

/**
 * Every field is nullable and defaults to null.
 */
data class PlaybackSelectionMemory(
    val mediaSourceId: String? = null,
    val mediaSourceName: String? = null,
    val audioStreamIndex: Int? = null,
    val audioLanguage: String? = null,
    val subtitleStreamIndex: Int? = null,
    val subtitleLanguage: String? = null,
    val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference? = null
)
