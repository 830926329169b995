/*
 * Picks the artwork for a resume card by asking EmbyArtworkResolver for image candidates in turn.
 * It returns the first non-null result, or null when every candidate fails.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.artwork.ArtworkKind
import com.quanebex.visink.core.artwork.ArtworkResource

object EmbyResumeArtwork {
    /**
     * This is the default width cap passed to every resolver call when the caller gives none.
     */
    const val MAX_WIDTH = 700

    // Tries the item's backdrop, the parent backdrop, the thumb, the primary image and finally the series primary image.
    fun resolve(
        dto: EmbyItem,
        serverUrl: String,
        maxWidth: Int = MAX_WIDTH
    ): ArtworkResource? {
        val itemId = dto.id.orEmpty()
        // A parent backdrop is looked up on the parent backdrop item, or on the series when that
        // id is blank; for example, an episode with no parent backdrop id uses its series id.
        val backdropItemId = dto.parentBackdropItemId.orEmpty().ifBlank { dto.seriesId.orEmpty() }
        // Backdrops are requested at quality 85 and the other candidates at 90. For the item
        // backdrop, the first backdropImageTags entry wins over imageTags.backdrop.
        return EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = itemId,
            kind = ArtworkKind.Backdrop(0),
            tag = dto.backdropImageTags?.firstOrNull() ?: dto.imageTags?.backdrop,
            maxWidth = maxWidth,
            quality = 85
        ) ?: EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = backdropItemId,
            kind = ArtworkKind.Backdrop(0),
            tag = dto.parentBackdropImageTags?.firstOrNull(),
            maxWidth = maxWidth,
            quality = 85
        ) ?: EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = itemId,
            kind = ArtworkKind.Thumb,
            tag = dto.imageTags?.thumb,
            maxWidth = maxWidth,
            quality = 90
        ) ?: EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = itemId,
            kind = ArtworkKind.Primary,
            tag = dto.primaryImageTag ?: dto.imageTags?.primary,
            maxWidth = maxWidth,
            quality = 90
        ) ?: EmbyArtworkResolver.resolve(
            serverUrl = serverUrl,
            itemId = dto.seriesId,
            kind = ArtworkKind.Primary,
            tag = dto.seriesPrimaryImageTag,
            maxWidth = maxWidth,
            quality = 90
        )
    }
}
