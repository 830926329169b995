package com.quanebex.visink.data

import com.google.gson.Gson
import java.io.IOException
import okhttp3.Request

class EmbyApiClient(
    private val gson: Gson
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {

    private suspend fun getPersonSearch(
        session: EmbySession,
        searchTerm: String,
        limit: Int,
        personTypes: String? = null,
        fresh: Boolean = false
    ): List<EmbyItemDetail> {
        // A blank term returns an empty list without sending any request.
        if (searchTerm.isBlank()) return emptyList()
        val query = buildMap {
            put("UserId", session.userId)
            put("SearchTerm", searchTerm)
            put("Fields", "Overview,PremiereDate,ProductionYear,ProductionLocations,CommunityRating,ProviderIds,UserData,ImageTags,Type")
            put("EnableUserData", "true")
            put("EnableImageTypes", "Primary")
            put("ImageTypeLimit", "1")
            // Clamped to 1..50, so 0 becomes 1 and 200 becomes 50.
            put("Limit", limit.coerceIn(1, 50).toString())
            // PersonTypes is sent only when it is non-blank, so null or blank searches every
            // person type.
            if (!personTypes.isNullOrBlank()) put("PersonTypes", personTypes)
        }
        val request = authorizedRequest(session, "Persons", query).withFreshPolicy(fresh)
        val response = executeUserDataRead(session, request)
        // A response with no items yields an empty list rather than null.
        return gson.fromJson(response, PersonDetailListResponse::class.java).items.orEmpty()
    }

    private suspend fun getPersonFilmographyPage(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        fresh: Boolean = false
    ): ItemListResponse {
        // A negative startIndex is sent as 0 and a limit below 1 as 1. Results are newest first,
        // with SortName breaking ties within a year.
        val request = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Items",
            query = mapOf(
                "Recursive" to "true",
                "PersonIds" to personId,
                "IncludeItemTypes" to "Movie,Series",
                "Fields" to "ProductionYear,CommunityRating,Genres,GenreItems,MediaStreams,MediaSources,ImageTags,UserData,Type",
                "SortBy" to "ProductionYear,SortName",
                "SortOrder" to "Descending",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Thumb",
                "StartIndex" to startIndex.coerceAtLeast(0).toString(),
                "Limit" to limit.coerceAtLeast(1).toString()
            )
        ).withFreshPolicy(fresh)
        return gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    suspend fun getActorSearchItems(
        session: EmbySession,
        personIds: List<String>,
        limit: Int
    ): List<EmbyItem> {
        val request = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Items",
            query = mapOf(
                "Recursive" to "true",
                "PersonIds" to personIds.joinToString(","),
                "IncludeItemTypes" to "Movie,Series",
                "Fields" to "PrimaryImageAspectRatio,ProductionYear,CommunityRating,Genres,UserData,BackdropImageTags",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary",
                "Limit" to limit.coerceAtLeast(1).toString()
            )
        )
        return parseItems(executeUserDataRead(session, request))
    }

    // Tries each candidate URL in turn; the first one that answers wins, otherwise the last I/O error is thrown.
    private suspend fun resolveServer(rawServerUrls: List<String>): Pair<String, PublicSystemInfo> {
        var lastError: IOException? = null
        serverUrlCandidates(rawServerUrls).forEach { candidate ->
            try {
                // forEach is inline, so this return exits resolveServer with the first candidate
                // that answers.
                return candidate to getPublicSystemInfo(candidate)
            } catch (error: IOException) {
                lastError = error
            }
        }
        // With no candidates there is no earlier error, so a generic IOException is thrown.
        throw lastError ?: IOException("无法连接到 Emby 服务器。")
    }

    suspend fun getPublicSystemInfo(serverUrl: String): PublicSystemInfo {
        val request = Request.Builder()
            .url(url(serverUrl, "System/Info/Public"))
            .addHeader("X-Emby-Authorization", buildAuthHeader())
            .get()
            .build()
        val response = execute(request, client = getInteractiveClient())
        return gson.fromJson(response, PublicSystemInfo::class.java)
    }

    private suspend fun getViews(session: EmbySession): List<EmbyItem> {
        val request = authorizedRequest(session, "Users/${session.userId}/Views")
        val response = execute(request)
        return gson.fromJson(response, ItemListResponse::class.java).items.orEmpty()
    }

    private suspend fun getLatestItems(session: EmbySession, parentId: String?, limit: Int): List<EmbyItem> {
        val query = mutableMapOf(
            "Limit" to limit.toString(),
            "Fields" to "PrimaryImageAspectRatio,ProductionYear,UserData,RunTimeTicks,BackdropImageTags,Overview,Genres,SeriesName,ParentIndexNumber,IndexNumber",
            "GroupItems" to "true"
        )
        // Without a parent the results are limited to movies and series; with one, ParentId scopes
        // them and no type filter is sent.
        if (parentId.isNullOrBlank()) {
            query["IncludeItemTypes"] = "Movie,Series"
        } else {
            query["ParentId"] = parentId
        }
        val request = authorizedRequest(session, "Users/${session.userId}/Items/Latest", query)
        return parseItems(executeUserDataRead(session, request))
    }

}
