/*
 * Declares the suspend calls that detail screens use to read an item, a person's filmography or
 * search matches, similar items, a series' seasons, episodes and resume episode, and to set
 * favorite and played flags. Every call takes the session as an argument rather than holding one.
 */
package com.quanebex.visink.data

interface EmbyDetailGateway {
    suspend fun fetchItemDetailDto(session: EmbySession, itemId: String, fresh: Boolean): EmbyItemDetail
    /**
     * Paged by startIndex and limit; here fresh defaults to false, while the item, season and
     * episode reads make callers pass it.
     */
    suspend fun fetchPersonFilmographyPageDto(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        fresh: Boolean = false
    ): ItemListResponse
    suspend fun fetchPersonSearchDtos(
        session: EmbySession,
        searchTerm: String,
        limit: Int,
        fresh: Boolean = false
    ): List<EmbyItemDetail>
    suspend fun fetchSimilarItemDtos(session: EmbySession, itemId: String, limit: Int): List<EmbyItem>
    suspend fun fetchDetailSeasonDtos(session: EmbySession, seriesId: String, fresh: Boolean): List<EmbyItem>
    /**
     * seasonId may be null, but seasonIndex must always be given.
     */
    suspend fun fetchDetailEpisodeDtos(
        session: EmbySession,
        seriesId: String,
        seasonId: String?,
        seasonIndex: Int,
        fresh: Boolean
    ): List<EmbyItem>
    /**
     * The nullable result means callers must handle there being no episode to resume.
     */
    suspend fun fetchDetailResumeEpisodeDto(
        session: EmbySession,
        seriesId: String,
        fresh: Boolean
    ): EmbyItem?
    suspend fun setFavorite(session: EmbySession, itemId: String, isFavorite: Boolean)
    suspend fun setPlayed(session: EmbySession, itemId: String, isPlayed: Boolean)
}
