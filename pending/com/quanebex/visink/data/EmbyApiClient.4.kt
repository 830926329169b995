package com.quanebex.visink.data

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

// Fetches the mine, home and user-item listings from the Emby server, running
// each request on the IO dispatcher and decoding the JSON reply.
class EmbyApiClient(
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = OkHttpClient()
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {

    override suspend fun fetchMinePersons(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean,
    ): ItemListResponse = withContext(Dispatchers.IO) {
        val request = authorizedRequest(session, path = "Persons", query = query)
            .withFreshPolicy(fresh)
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    override suspend fun fetchMineFavoriteCounts(session: EmbySession): EmbyItemCounts =
        withContext(Dispatchers.IO) {
            val request = authorizedRequest(
                session = session,
                path = "Items/Counts",
                query = mapOf("UserId" to session.userId, "IsFavorite" to "true"),
            )
            gson.fromJson(executeUserDataRead(session, request), EmbyItemCounts::class.java)
        }

    override suspend fun fetchHomeViews(session: EmbySession): ItemListResponse = withContext(Dispatchers.IO) {
        val request = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Views",
            query = EmbyHomeQueries.views(),
        )
        // Views is the only listing here read through plain execute instead of
        // executeUserDataRead, and it takes no caller query; EmbyHomeQueries.views() fixes it.
        gson.fromJson(execute(request), ItemListResponse::class.java)
    }

    override suspend fun fetchHomeResumeItems(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean,
    ): ItemListResponse = withContext(Dispatchers.IO) {
        val request = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Items/Resume",
            query = query,
        ).withFreshPolicy(fresh)
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    override suspend fun fetchHomeUserItems(
        session: EmbySession,
        query: Map<String, String>,
    ): ItemListResponse = withContext(Dispatchers.IO) {
        val request = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Items",
            query = query,
        )
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

}
