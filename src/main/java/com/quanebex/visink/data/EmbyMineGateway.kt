/*
 * Declares the suspend calls that the mine providers make against an Emby server, each bound to a
 * session. List calls take raw query maps and a fresh flag, and favorite counts return null unless
 * an implementation overrides them.
 */
package com.quanebex.visink.data

interface EmbyMineGateway : EmbyItemBatchGateway {
    suspend fun fetchMineUserItems(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean = false,
    ): ItemListResponse

    suspend fun fetchMineItem(
        session: EmbySession,
        itemId: String,
        fields: String,
    ): EmbyItem

    suspend fun fetchMinePersons(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean = false,
    ): ItemListResponse

    suspend fun fetchMineFavoriteCounts(session: EmbySession): EmbyItemCounts? = null

    suspend fun fetchMineResumeItems(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean = false,
    ): ItemListResponse
}
