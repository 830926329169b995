package com.quanebex.visink.data

import com.google.gson.Gson
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFacetKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * One instance serves every gateway, so all of them share this OkHttpClient and Gson.
 */
class EmbyApiClient(
    private val client: OkHttpClient
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {
    internal val gson = Gson()

    override suspend fun getLibraryItems(
        session: EmbySession,
        query: Map<String, String>
    ): ItemListResponse = withContext(Dispatchers.IO) {
        val request = authorizedRequest(session, "Users/${session.userId}/Items", query)
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    override suspend fun fetchItemDetailsByIds(
        session: EmbySession,
        itemIds: List<String>,
        fields: String,
        enableUserData: Boolean,
        enableImageTypes: String,
        fresh: Boolean
    ): Map<String, EmbyItemDetail> = withContext(Dispatchers.IO) {
        // Inside withContext the receiver is the coroutine scope, so the client itself is passed
        // explicitly.
        loadItemDetailsByIds(itemIds, fields, this@EmbyApiClient, session, fresh, enableUserData, enableImageTypes)
    }

    override suspend fun getLibraryFacetItems(
        session: EmbySession,
        kind: LibraryFacetKind,
        query: Map<String, String>
    ): ItemListResponse = withContext(Dispatchers.IO) {
        // The client is passed explicitly for the same reason as above.
        loadLibraryFacetItems(kind, this@EmbyApiClient, session, query)
    }

    override suspend fun getLibraryItemDetail(session: EmbySession, itemId: String): EmbyItemDetail =
        fetchItemDetailDto(session, itemId, false)

    // Loads a single episode of the series, including its media streams and sources.
    override suspend fun getLibrarySeriesSample(session: EmbySession, seriesId: String): EmbyItem? =
        withContext(Dispatchers.IO) {
            val request = authorizedRequest(
                session = session,
                path = "Users/${session.userId}/Items",
                query = mapOf(
                    "ParentId" to seriesId,
                    "Recursive" to "true",
                    "IncludeItemTypes" to "Episode",
                    "Limit" to "1",
                    "Fields" to "MediaStreams,MediaSources"
                )
            )
            // Limit 1 leaves at most one episode. A missing Items list becomes empty, so this
            // returns null when the series has no episodes.
            gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
                .items
                .orEmpty()
                .firstOrNull()
        }

    suspend fun fetchSeriesSeasons(session: EmbySession, seriesId: String): List<ContentCard> = withContext(Dispatchers.IO) {
        toValidContentCards(getSeriesSeasons(session, seriesId), session.serverUrl)
    }

    suspend fun fetchSeasonEpisodes(session: EmbySession, seriesId: String, seasonId: String): List<ContentCard> =
        withContext(Dispatchers.IO) {
            toValidContentCards(getSeasonEpisodes(session, seriesId, seasonId), session.serverUrl)
        }

    suspend fun fetchNextUp(session: EmbySession, seriesId: String): ContentCard? = withContext(Dispatchers.IO) {
        // Only the first card that survives validation is returned, or null when none does.
        toValidContentCards(getNextUp(session, seriesId), session.serverUrl).firstOrNull()
    }

    suspend fun fetchFavoriteItems(
        session: EmbySession,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage = withContext(Dispatchers.IO) {
        val response = getFavoriteItems(session, startIndex, limit, settings)
        ContentItemsPage(
            items = toValidContentCards(response.items.orEmpty(), session.serverUrl),
            startIndex = startIndex,
            totalRecordCount = response.totalRecordCount ?: response.items.orEmpty().size
        )
    }

}
