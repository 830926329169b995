/*
 * Holds a resolve outcome: media source options, optional session and selected source ids, and a
 * subtitle preference that is null by default.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class PlaybackResolveResponse(
    val mediaSources: List<PlaybackMediaSourceOption>,
    val playSessionId: String?,
    val selectedMediaSourceId: String?,
    val effectiveSubtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference? = null,
) : Serializable
