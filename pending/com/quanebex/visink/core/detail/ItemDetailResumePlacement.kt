package com.quanebex.visink.core.detail

object ItemDetailResumePlacement {
    /**
     * Without a resume episode, the highest season index is used, or 1 when there are no seasons.
     */
    fun selectedSeasonIndex(
        resume: ItemDetailEpisode?,
        seasons: List<ItemDetailSeason>,
    ): Int = resume?.seasonIndex ?: (seasons.maxOfOrNull { it.index } ?: 1)

    fun selectedEpisodeId(
        resume: ItemDetailEpisode?,
        seasonIndex: Int,
        episodes: List<ItemDetailEpisode>,
    ): String? {
        // Resume wins only when it is in this season and this list; otherwise the first episode,
        // or null if the list is empty.
        if (
            resume != null &&
            resume.seasonIndex == seasonIndex &&
            episodes.any { it.id == resume.id }
        ) {
            resume.id?.let { return it }
        }
        return episodes.firstOrNull()?.id
    }

    fun resumeScrollIndex(
        resume: ItemDetailEpisode?,
        selectedSeasonIndex: Int?,
        episodes: List<ItemDetailEpisode>,
    ): Int? {
        if (resume == null || selectedSeasonIndex == null || resume.seasonIndex != selectedSeasonIndex) return null
        return episodes.indexOfFirst { it.id == resume.id }.takeIf { it >= 0 }
    }

    fun episodesIdentityKey(
        selectedSeasonIndex: Int?,
        episodes: List<ItemDetailEpisode>,
        resumeId: String?,
    ): String = "${selectedSeasonIndex.orEmptyKey()}|${episodes.joinToString(",") { it.id ?: "null" }}|${resumeId.orEmpty()}"

    fun centerOffsetPx(
        viewportWidthPx: Int,
        paddingStartPx: Int,
        paddingEndPx: Int,
        itemWidthPx: Int,
    ): Int {
        val availableWidth = (viewportWidthPx - paddingStartPx - paddingEndPx).coerceAtLeast(0)
        // Example: viewport 400, paddings 20 and 20, item 100 gives 20 + (360 - 100) / 2 = 150.
        return paddingStartPx + (availableWidth - itemWidthPx) / 2
    }

    private fun Int?.orEmptyKey(): String = this?.toString().orEmpty()
}
