/*
 * Orders an episode chain for display and picks the row to focus first. Focus is matched by id, so
 * it still works after the list is reordered.
 */
package com.quanebex.visink.core.player

object PlaybackEpisodeChainPolicy {
    fun orderedRows(chain: List<PlaybackEpisodeChainEntry>): List<PlaybackEpisodeChainEntry> = chain
        .withIndex()
        .sortedWith(
            Comparator { left, right ->
                val leftEpisode = left.value.episodeNumber
                val rightEpisode = right.value.episodeNumber
                when {
                    // Numbered episodes sort ascending, and ties keep their input order. Any
                    // numbered episode comes before unnumbered ones, which keep their original
                    // order. For example, numbers [null, 3, 1] become [1, 3, null].
                    leftEpisode != null && rightEpisode != null ->
                        leftEpisode.compareTo(rightEpisode).takeIf { it != 0 }
                            ?: left.index.compareTo(right.index)
                    leftEpisode != null -> -1
                    rightEpisode != null -> 1
                    else -> left.index.compareTo(right.index)
                }
            },
        )
        .map { it.value }

    fun initialFocusIndex(
        rows: List<PlaybackEpisodeChainEntry>,
        currentItemId: String?,
    ): Int? = if (rows.isEmpty()) {
        null
    } else {
        // A null or blank current id matches no row, so focus falls back to row 0. An unknown id
        // does the same.
        rows.indexOfFirst { it.id == currentItemId?.takeIf(String::isNotBlank) }.takeIf { it >= 0 } ?: 0
    }
}
