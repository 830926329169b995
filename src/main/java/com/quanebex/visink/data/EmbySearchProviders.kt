/*
 * Helper extensions for Emby search: they pick a server's active address, treat missing
 * credentials or HTTP 401/403 as authentication failures, and build a quality badge from an item's
 * largest video stream.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.media.MediaTechnicalDisplay
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServerAddress

// Falls back to the first stored address, then to the legacy server url.
internal fun RecentServer.activeAddress(): RecentServerAddress? {
    return addresses.firstOrNull { it.id == activeAddressId }
        ?: addresses.firstOrNull()
        ?: url.takeIf { it.isNotBlank() }?.let { RecentServerAddress(it, it) }
}

/**
 * Only an EmbyHttpException with status 401 or 403 counts; any other exception or status gives
 * false.
 */
internal fun Throwable.isUnauthorized(): Boolean =
    this is EmbyHttpException && (statusCode == 401 || statusCode == 403)

internal fun Throwable.isAuthenticationFailure(): Boolean =
    this is MissingSearchCredentialsException || isUnauthorized()

internal fun EmbyItem.searchTechnicalBadge(): String? {
    // Streams on the item and on every media source are pooled into one list.
    val streams = (mediaStreams.orEmpty() + mediaSources.orEmpty().flatMap { it.mediaStreams.orEmpty() })
    val video = streams
        .filter { it.type.equals("Video", ignoreCase = true) }
        .maxByOrNull { maxOf(it.width ?: 0, it.height ?: 0) }
        ?: return null
    return MediaTechnicalDisplay.searchQualityBadge(
        video.width,
        video.height,
        video.videoRange,
        video.displayTitle,
        null
    )
}
