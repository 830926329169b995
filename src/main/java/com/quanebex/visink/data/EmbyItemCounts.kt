package com.quanebex.visink.data

/**
 * All counts default to null, keeping a missing count distinct from zero.
 */
data class EmbyItemCounts(
    val MovieCount: Int? = null,
    val SeriesCount: Int? = null,
    val EpisodeCount: Int? = null,
)
