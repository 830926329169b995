package com.quanebex.visink.core.mine

/** Resolves the series id of an episode. */
fun interface MineEpisodeSeriesResolver {
    /**
     * A null result means no series id was resolved for the episode.
     */
    suspend fun resolveSeriesId(episodeId: String): String?
}
