package com.quanebex.visink.data

import com.google.gson.Gson
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.player.PlaybackReportPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

class EmbyApiClient : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {
    private val gson = Gson()
    // One OkHttpClient serves every gateway, so they all share its connection pool.
    private val client = OkHttpClient()

    private suspend fun getLibraryItems(
        session: EmbySession,
        parentId: String,
        startIndex: Int,
        limit: Int,
        browseSettings: LibraryBrowseSettings?,
        includeItemTypes: String? = null,
    ): ItemListResponse {
        val request = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Items",
            query = libraryItemsQuery(
                parentId = parentId,
                startIndex = startIndex,
                limit = limit,
                browseSettings = browseSettings,
                includeItemTypes = includeItemTypes,
            ),
        )
        return gson.fromJson(execute(request), ItemListResponse::class.java)
    }

    // With default Gson settings, map entries whose value is null are left out of the JSON, so a
    // negative or missing stream index is omitted. PlayMethod is sent as the enum constant's name,
    // so renaming a constant changes the wire value.
    private suspend fun postPlaybackState(
            session: EmbySession,
            path: String,
            payload: PlaybackReportPayload,
    ) {
        // Negative stream indexes are sent as null.
        val body = gson.toJson(
            mapOf(
                "ItemId" to payload.itemId,
                "MediaSourceId" to payload.mediaSourceId,
                "PlaySessionId" to payload.playSessionId,
                "PositionTicks" to payload.positionTicks,
                "CanSeek" to payload.canSeek,
                "IsPaused" to payload.isPaused,
                "PlayMethod" to payload.playMethod.name,
                "AudioStreamIndex" to payload.audioStreamIndex?.takeIf { it >= 0 },
                "SubtitleStreamIndex" to payload.subtitleStreamIndex?.takeIf { it >= 0 },
            )
        ).toRequestBody(JSON_MEDIA_TYPE)
        // The response body is not read; only the request's success matters here.
        execute(
            request = authorizedRequestBuilder(session, path)
                .post(body)
                .build(),
        )
    }

    // These overrides switch to Dispatchers.IO so the blocking calls stay off the caller's thread.
    override suspend fun fetchItemDetailDto(
        session: EmbySession,
        itemId: String,
        fresh: Boolean,
    ): EmbyItemDetail = withContext(Dispatchers.IO) {
        getItemDetail(session, itemId, fresh)
    }

    override suspend fun fetchSimilarItemDtos(
        session: EmbySession,
        itemId: String,
        limit: Int,
    ): List<EmbyItem> = withContext(Dispatchers.IO) {
        getSimilarItems(session, itemId, limit)
    }

    override suspend fun fetchDetailSeasonDtos(
        session: EmbySession,
        seriesId: String,
        fresh: Boolean,
    ): List<EmbyItem> = withContext(Dispatchers.IO) {
        getSeriesSeasons(session, seriesId, fresh)
    }

    override suspend fun fetchDetailEpisodeDtos(
        session: EmbySession,
        seriesId: String,
        seasonId: String?,
        seasonIndex: Int,
        fresh: Boolean,
    ): List<EmbyItem> = withContext(Dispatchers.IO) {
        // A null seasonId is passed down as an empty string, and seasonIndex is forwarded
        // unchanged either way.
        getSeasonEpisodes(session, seriesId, seasonId ?: "", seasonIndex, fresh)
    }

    override suspend fun fetchDetailResumeEpisodeDto(
        session: EmbySession,
        seriesId: String,
        fresh: Boolean,
    ): EmbyItem? = withContext(Dispatchers.IO) {
        // Only the first next-up entry is used, and the result is null when the list is empty.
        getNextUp(session, seriesId, fresh).firstOrNull()
    }

    override suspend fun fetchPersonSearchDtos(
        session: EmbySession,
        searchTerm: String,
        limit: Int,
        fresh: Boolean,
    ): List<EmbyItemDetail> = withContext(Dispatchers.IO) {
        getPersonSearch(session, searchTerm, limit, fresh = fresh)
    }
}
