/*
 * Describes a subtitle track with its labels and flags, and exposes its stream location as either
 * a resolved or a redacted URL.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class SubtitleTrack(
    val id: String,
    val title: String,
    val language: String?,
    val streamLocator: PlaybackStreamLocator,
    val mimeType: String,
    val isDefault: Boolean,
    val isForced: Boolean,
    val deliveryPreference: PlaybackSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
    val isContainerEmbedded: Boolean = false,
) : Serializable {

    /**
     * Both URL methods delegate to the same locator, so they always describe the same stream.
     */
    fun handoffUrl(): String = streamLocator.resolvedUrl()

    fun redactedUrl(): String = streamLocator.redactedUrl()
}
