/*
 * Declares the server calls behind the home screen: views, resume, latest, user items,
 * recommendations, one item with chosen fields and favorite writes, plus the inherited batch item
 * calls.
 */
package com.quanebex.visink.data

interface EmbyHomeGateway : EmbyItemBatchGateway {
    suspend fun fetchHomeViews(session: EmbySession): ItemListResponse
    /**
     * Only resume takes a fresh flag, defaulting to false.
     */
    suspend fun fetchHomeResumeItems(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean = false
    ): ItemListResponse
    /**
     * Latest and recommendations return plain lists, not an ItemListResponse.
     */
    suspend fun fetchHomeLatestItems(session: EmbySession, query: Map<String, String>): List<EmbyItem>
    suspend fun fetchHomeUserItems(session: EmbySession, query: Map<String, String>): ItemListResponse
    suspend fun fetchHomeRecommendations(session: EmbySession, query: Map<String, String>): List<EmbyRecommendationGroup>
    suspend fun fetchHomeItem(session: EmbySession, itemId: String, fields: String): EmbyItemDetail
    suspend fun setHomeFavorite(session: EmbySession, itemId: String, favorite: Boolean)
}
