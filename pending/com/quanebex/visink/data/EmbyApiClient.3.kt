package com.quanebex.visink.data

import com.google.gson.Gson
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.search.SearchQueryScope
import com.quanebex.visink.core.search.SearchSortOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * A single client serves all five gateways and shares one HTTP client and one Gson instance.
 */
class EmbyApiClient(
    connectionKit: ConnectionKit = ConnectionKit(),
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {
    private val gson = Gson()
    private val client: OkHttpClient = connectionKit.httpClient()

    suspend fun fetchPersonItems(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings,
    ): ContentItemsPage = withContext(Dispatchers.IO) {
        // The request runs inside the IO context, so callers may invoke this from the main thread.
        val response = getPersonItems(session, personId, startIndex, limit, settings)
        ContentItemsPage(
            items = response.items.orEmpty().toValidContentCards(session.serverUrl),
            startIndex = startIndex,
            totalRecordCount = response.totalRecordCount ?: response.items.orEmpty().size,
        )
    }

    suspend fun searchHints(
        session: EmbySession,
        query: String,
        limit: Int,
    ): List<ContentCard> = withContext(Dispatchers.IO) {
        // The helper is given this client, so its requests use the same HTTP setup.
        searchHintsPage(query, this@EmbyApiClient, session, limit)
    }

    suspend fun searchActorItems(
        session: EmbySession,
        query: String,
        limit: Int,
    ): List<ContentCard> = withContext(Dispatchers.IO) {
        searchActorItemsPage(query, this@EmbyApiClient, session, limit)
    }

    override suspend fun fetchSearchPage(
        session: EmbySession,
        query: String,
        scope: SearchQueryScope,
        sort: SearchSortOption,
        limit: Int,
    ): EmbySearchPage = withContext(Dispatchers.IO) {
        fetchSearchPageBody(query, limit, scope, session, this@EmbyApiClient, sort)
    }
    override suspend fun fetchRecommendationsPage(
        session: EmbySession,
        limit: Int,
    ): EmbySearchPage = withContext(Dispatchers.IO) {
        fetchRecommendationsPageBody(limit, this@EmbyApiClient, session)
    }

    override suspend fun fetchMineUserItems(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean,
    ): ItemListResponse = withContext(Dispatchers.IO) {
        // The user id in the path comes from the session, so results are scoped to that user. The
        // fresh flag only changes the request's caching policy.
        val request = authorizedRequest(session, "Users/${session.userId}/Items", query)
            .withFreshPolicy(fresh)
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    override suspend fun fetchMineResumeItems(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean,
    ): ItemListResponse = withContext(Dispatchers.IO) {
        val request = authorizedRequest(session, "Users/${session.userId}/Items/Resume", query)
            .withFreshPolicy(fresh)
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    override suspend fun fetchMineItem(
        session: EmbySession,
        itemId: String,
        fields: String,
    ): EmbyItem = withContext(Dispatchers.IO) {
        // The query is fixed here apart from fields. Only the caller's fields are requested, plus
        // user data and at most one image of each listed type.
        val request = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Items/$itemId",
            query = mapOf(
                "Fields" to fields,
                "EnableUserData" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Thumb",
            ),
        )
        gson.fromJson(executeUserDataRead(session, request), EmbyItem::class.java)
    }

}
