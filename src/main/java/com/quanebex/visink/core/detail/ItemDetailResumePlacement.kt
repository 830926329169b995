/*
 * Picks the starting season, episode and scroll position for an episode list, using the resume
 * episode only when it lies in the selected season. The season result feeds the episode and scroll
 * lookups, a text key captures that input, and a pixel offset centers an item in a padded row.
 */
package com.quanebex.visink.core.detail

object ItemDetailResumePlacement {
    /**
     * Example: no resume episode and seasons indexed 1, 2, 3 gives 3; an empty season list gives
     * 1.
     */
    fun selectedSeasonIndex(
        resumeEpisode: ItemDetailEpisode?,
        seasons: List<ItemDetailSeason>,
    ): Int = resumeEpisode?.seasonIndex ?: (seasons.maxOfOrNull { it.index } ?: 1)

    fun selectedEpisodeId(
        resumeEpisode: ItemDetailEpisode?,
        selectedSeasonIndex: Int,
        episodes: List<ItemDetailEpisode>,
    ): String? {
        if (
            resumeEpisode != null &&
            resumeEpisode.seasonIndex == selectedSeasonIndex &&
            episodes.any { it.id == resumeEpisode.id }
        ) {
            // A resume episode with a null id falls through to the first episode.
            resumeEpisode.id?.let { return it }
        }
        return episodes.firstOrNull()?.id
    }

    fun resumeScrollIndex(
        resumeEpisode: ItemDetailEpisode?,
        selectedSeasonIndex: Int?,
        episodes: List<ItemDetailEpisode>,
    ): Int? {
        if (resumeEpisode == null || selectedSeasonIndex == null || resumeEpisode.seasonIndex != selectedSeasonIndex) return null
        // indexOfFirst gives -1 when the episode is absent, which becomes null.
        return episodes.indexOfFirst { it.id == resumeEpisode.id }.takeIf { it >= 0 }
    }

    /**
     * A null season and a null resume id both become empty text, and null episode ids become
     * "null".
     */
    fun episodesIdentityKey(
        selectedSeasonIndex: Int?,
        episodes: List<ItemDetailEpisode>,
        resumeEpisodeId: String?,
    ): String = "${selectedSeasonIndex.orEmptyKey()}|${episodes.joinToString(",") { it.id ?: "null" }}|${resumeEpisodeId.orEmpty()}"

    fun centerOffsetPx(
        rowWidthPx: Int,
        paddingStartPx: Int,
        paddingEndPx: Int,
        itemWidthPx: Int,
    ): Int {
        val availableWidth = (rowWidthPx - paddingStartPx - paddingEndPx).coerceAtLeast(0)
        // Example: row 400, paddings 20 and 20, item 100 gives 20 + (360 - 100) / 2 = 150.
        return paddingStartPx + (availableWidth - itemWidthPx) / 2
    }

    private fun Int?.orEmptyKey(): String = this?.toString().orEmpty()
}
