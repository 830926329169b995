package com.quanebex.visink.core.detail

object ItemDetailSeriesCount {
    fun episodeTotal(
        seasons: List<ItemDetailSeason>,
        childCount: Int?,
        loadedEpisodes: Int,
    ): Int {
        // Counts 10, null and 12 give 22; a sum of zero uses the fallback below.
        val catalogTotal = seasons.mapNotNull(ItemDetailSeason::episodeCount).sum()
        // Without per-season counts, use the larger of the reported child count and the episodes loaded so far.
        return if (catalogTotal > 0) catalogTotal else maxOf(childCount ?: 0, loadedEpisodes)
    }
}
