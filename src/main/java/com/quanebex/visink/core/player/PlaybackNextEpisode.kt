/*
 * Holds a following episode's metadata and turns it into a PlaybackNextUpItem, deriving an episode
 * label, subtitle and badge from optional series and numbering fields.
 */
package com.quanebex.visink.core.player

import com.quanebex.visink.core.artwork.ArtworkResource

data class PlaybackNextEpisode(
    val id: String,
    val title: String,
    val seriesId: String?,
    val seriesName: String? = null,
    val overview: String = "",
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val artwork: ArtworkResource? = null,
    val officialRating: String? = null
) {
    /**
     * The badge prefers the episode label and falls back to the series name: series "Show", S1E5
     * gives subtitle "Show · S01E05" and badge "S01E05".
     */
    fun toNextUpItem(): PlaybackNextUpItem {
        val episodeLabel = when {
            // Both numbers are padded to two digits, so 1 and 5 give S01E05, while 123 stays 123.
            seasonNumber != null && episodeNumber != null -> "S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
            // Without a season number, episode 5 shows unpadded as E5.
            episodeNumber != null -> "E$episodeNumber"
            else -> ""
        }
        // Blank parts are dropped, so with no series name and no episode number both subtitle and
        // badge are empty.
        return PlaybackNextUpItem(
            id = id,
            title = title,
            subtitle = listOfNotNull(
                seriesName?.takeIf { it.isNotBlank() },
                episodeLabel.takeIf { it.isNotBlank() }
            ).joinToString(" · "),
            badge = episodeLabel.ifBlank { seriesName.orEmpty() },
            overview = overview,
            artwork = artwork
        )
    }
}
