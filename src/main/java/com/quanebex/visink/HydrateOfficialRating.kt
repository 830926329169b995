/*
 * Finds an official rating for a playback item by trying, in order, the episode record (episodes
 * only), the item itself, then its series.
 */
package com.quanebex.visink

internal suspend fun PlayerActivity.hydrateOfficialRating(
    itemType: String,
    seriesId: String?,
    itemId: String,
): String? {
    // With no detail services available, no lookup is attempted and the result is null.
    val services = appRuntime.currentDetailServices() ?: return null
    if (itemType.equals("Episode", ignoreCase = true)) {
        // A failed fetch, a missing rating or one that is blank after trimming all fall through to
        // the next source rather than ending the search.
        val episodeRating = runCatching {
            services.episodeDetails.fetchEpisode(itemId, false)
        }.getOrNull()
            ?.officialRating
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        if (episodeRating != null) return episodeRating
    }

    val itemRating = runCatching {
        services.itemDetails.fetchItem(itemId, false)
    }.getOrNull()
        ?.officialRating
        ?.trim()
        ?.takeIf(String::isNotEmpty)
    if (itemRating != null) return itemRating

    if (seriesId == null) return null
    return runCatching {
        services.itemDetails.fetchItem(seriesId, false)
    }.getOrNull()
        ?.officialRating
        ?.trim()
        ?.takeIf(String::isNotEmpty)
}
