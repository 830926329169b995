/*
 * Wraps the Emby server's HTTP API for a TV client: it covers finding a server, logging in,
 * library, home, search, detail and "mine" listings, favorite and played toggles, playback info
 * and playback reports. Each public suspend call moves to the IO dispatcher, builds a
 * token-bearing request through authorizedRequest and url, runs it through execute, and decodes
 * the JSON with Gson. Reads of per-user state go through executeUserDataRead. It compares a
 * per-session revision from the mutation tracker with the last revision this instance read with,
 * and bypasses the HTTP cache when a favorite or played write has happened since. Season episode
 * lists are paged, then reconciled against other series that share the same provider ids, with
 * duplicates collapsed by season and episode number.
 */
package com.quanebex.visink.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFacetKind
import com.quanebex.visink.core.library.LibraryFilter
import com.quanebex.visink.core.library.LibrarySort
import com.quanebex.visink.core.network.ServerUrlPolicy
import com.quanebex.visink.core.network.SharedHttpClient
import com.quanebex.visink.core.observability.AppLog
import com.quanebex.visink.core.observability.IncidentCategory
import com.quanebex.visink.core.observability.IncidentKind
import com.quanebex.visink.core.player.PlaybackDeviceCapabilitiesProvider
import com.quanebex.visink.core.player.PlaybackEnhancements
import com.quanebex.visink.core.player.PlaybackReportKind
import com.quanebex.visink.core.player.PlaybackReportPayload
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import com.quanebex.visink.core.search.SearchQueryScope
import com.quanebex.visink.core.search.SearchSortOption
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One instance serves every gateway interface. deviceIdProvider is invoked again for every
 * authorization header, and deviceCapabilitiesProvider is read each time a device profile is
 * built, so changes to either take effect on the next request.
 */
class EmbyApiClient(
    internal val gson: Gson = Gson(),
    private val client: OkHttpClient = SharedHttpClient.client,
    private val deviceIdProvider: () -> String = { "visink-android-tv" },
    private val userDataMutationTracker: EmbyUserDataMutationTracker =
        ProcessEmbyUserDataMutationTracker,
    private val deviceCapabilitiesProvider: PlaybackDeviceCapabilitiesProvider =
        PlaybackDeviceCapabilitiesProvider.Baseline,
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {
    // Holds the mutation revision each user-data scope last read with. A missing entry counts as
    // 0, so once the tracker reports any revision above 0, the first read for that scope goes to
    // the network.
    private val observedUserDataMutationRevisions = ConcurrentHashMap<EmbyUserDataMutationScope, Long>()

    // Built from client with newBuilder, so it shares that client's connection pool and cache. It
    // caps connect, read, write and the whole call at INTERACTIVE_TIMEOUT_SECONDS, and is used by
    // the login and public-info requests, where the user waits on the answer.
    private val interactiveClient by lazy {
        client.newBuilder()
            .connectTimeout(INTERACTIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(INTERACTIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(INTERACTIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(INTERACTIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    // Runs the lookup on the IO dispatcher, because execute blocks its thread inside the HTTP call
    // and must never run on the caller's thread.
    suspend fun fetchPublicServerName(rawServerUrl: String): String? = withContext(Dispatchers.IO) {
        fetchPublicServerNameInner(
            rawServerUrl = rawServerUrl,
        )
    }

    suspend fun probePublicServer(rawServerUrl: String): Int = withContext(Dispatchers.IO) {
        probePublicServerInner(
            rawServerUrl = rawServerUrl,
        )
    }

    // Success is the only signal here: the body is discarded, and a 401 or 403 surfaces as
    // SessionExpiredException from execute. FORCE_NETWORK stops a cached user response from hiding
    // a token the server no longer accepts.
    suspend fun validateSession(session: EmbySession) {
        withContext(Dispatchers.IO) {
            execute(
                request = authorizedRequest(session, "Users/${session.userId}").newBuilder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build(),
            )
        }
    }

    /** 读取当前登录用户的权限策略。 */
    suspend fun fetchCurrentUserPolicy(session: EmbySession): EmbyUserPolicy? = withContext(Dispatchers.IO) {
        // Sends the same request as validateSession but keeps only the policy block. The result is
        // null when the body decodes to nothing or carries no policy.
        val responseBody = execute(
            request = authorizedRequest(session, "Users/${session.userId}").newBuilder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build(),
        )
        gson.fromJson(responseBody, EmbyUser::class.java)?.policy
    }

    suspend fun authenticate(
        rawServerUrls: List<String>,
        username: String,
        password: String,
    ): EmbySession = withContext(Dispatchers.IO) {
        // resolveServer returns the first candidate URL that answers System/Info/Public, and that
        // reply supplies the server name stored in the session.
        val (serverUrl, systemInfo) = resolveServer(rawServerUrls)
        // Only the username is trimmed. The password is sent exactly as typed, because surrounding
        // spaces may be part of it.
        val normalizedUsername = username.trim()
        val body = gson.toJson(
            mapOf(
                "Username" to normalizedUsername,
                "Pw" to password,
            ),
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(url(serverUrl, "Users/AuthenticateByName"))
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Emby-Authorization", buildAuthHeader())
            .post(body)
            .build()
        // mapUnauthorizedToSessionExpired is off, so a 401 from the login endpoint becomes a
        // wrong-credentials message instead of the generic expired-session error. A 403 or any
        // other failing status is rethrown unchanged as EmbyHttpException.
        val responseBody = try {
            execute(request, mapUnauthorizedToSessionExpired = false, httpClient = interactiveClient)
        } catch (error: EmbyHttpException) {
            if (error.statusCode == 401) {
                throw SessionExpiredException(message = "用户名或密码不正确。")
            }
            throw error
        }
        // Gson throws runtime exceptions such as JsonSyntaxException for malformed bodies and
        // returns null for an empty one. Both paths end in InvalidAuthenticationResponseException,
        // so callers see one error type for an unusable reply.
        val response = try {
            gson.fromJson(responseBody, AuthenticationResponse::class.java)
                ?: throw InvalidAuthenticationResponseException()
        } catch (_: RuntimeException) {
            throw InvalidAuthenticationResponseException()
        }
        val userId = response.user?.id?.trim().orEmpty()
        val accessToken = response.accessToken?.trim().orEmpty()
        // A session needs both a user id and a token. A reply missing either one, or holding only
        // whitespace, is rejected instead of producing a session whose later calls would all fail.
        if (userId.isBlank() || accessToken.isBlank()) {
            throw InvalidAuthenticationResponseException()
        }
        // The display name uses the server's spelling and falls back to the trimmed input.
        // serverId and serverName become empty strings when absent, never null.
        EmbySession(
            serverUrl = serverUrl,
            userId = userId,
            username = response.user?.name?.trim().orEmpty().ifBlank { normalizedUsername },
            accessToken = accessToken,
            serverId = response.serverId?.trim().orEmpty(),
            serverName = systemInfo.serverName?.trim().orEmpty(),
        )
    }

    suspend fun fetchLibraryItems(
        session: EmbySession,
        parentId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings,
        includeItemTypes: String? = null,
    ): ContentItemsPage = withContext(Dispatchers.IO) {
        // Goes through the private getLibraryItems overload, which builds its query with
        // libraryItemsQuery.
        val response = getLibraryItems(
            session = session,
            parentId = parentId,
            startIndex = startIndex,
            limit = limit,
            settings = settings,
            includeItemTypes = includeItemTypes,
        )
        // The total falls back to the raw item count, taken before cards with blank ids are
        // dropped. For example, 20 items with 2 blank ids give 18 cards and a total of 20 when the
        // server omits TotalRecordCount.
        val items = response.items.orEmpty()
        ContentItemsPage(
            items = items.toValidContentCards(session.serverUrl),
            startIndex = startIndex,
            totalRecordCount = response.totalRecordCount ?: items.size,
        )
    }


    override suspend fun getLibraryItems(
        session: EmbySession,
        query: Map<String, String>
    ): ItemListResponse = withContext(Dispatchers.IO) {
        // The query map is passed through untouched, so paging, sorting and filter keys are
        // entirely the caller's.
        val request = authorizedRequest(session, "Users/${session.userId}/Items", query)
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    override suspend fun fetchItemDetailsByIds(
        session: EmbySession,
        itemIds: List<String>,
        fields: String,
        enableUserData: Boolean,
        enableImageTypes: String?,
        fresh: Boolean
    ): Map<String, EmbyItemDetail> = withContext(Dispatchers.IO) {
        // Delegates to the overload that takes itemIds first. This override only switches
        // dispatcher and reorders arguments.
        fetchItemDetailsByIds(itemIds, fields, session, fresh, enableUserData, enableImageTypes)
    }

    override suspend fun getLibraryFacetItems(
        session: EmbySession,
        kind: LibraryFacetKind,
        query: Map<String, String>
    ): ItemListResponse = withContext(Dispatchers.IO) {
        getLibraryFacetItems(kind, session, query)
    }

    // Passes fresh as false. The detail is still forced to the network when executeUserDataRead
    // sees a newer mutation revision.
    override suspend fun getLibraryItemDetail(session: EmbySession, itemId: String): EmbyItemDetail =
        fetchItemDetailDto(session, itemId, false)

    // Loads a single episode of the series, including its media streams and sources.
    override suspend fun getLibrarySeriesSample(session: EmbySession, seriesId: String): EmbyItem? =
        withContext(Dispatchers.IO) {
            // Recursive is set because episodes are looked up below the series id rather than as
            // its direct children. Limit 1 keeps the reply to a single episode that carries
            // streams and sources.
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
            // Returns null when the series has no episodes or the reply has no Items.
            gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
                .items
                .orEmpty()
                .firstOrNull()
        }

    suspend fun fetchSeriesSeasons(session: EmbySession, seriesId: String): List<ContentCard> = withContext(Dispatchers.IO) {
        // Seasons whose mapped card has a blank id are dropped by toValidContentCards.
        getSeriesSeasons(session, seriesId).toValidContentCards(session.serverUrl)
    }

    suspend fun fetchSeasonEpisodes(session: EmbySession, seriesId: String, seasonId: String): List<ContentCard> =
        withContext(Dispatchers.IO) {
            getSeasonEpisodes(session, seriesId, seasonId).toValidContentCards(session.serverUrl)
        }

    suspend fun fetchNextUp(session: EmbySession, seriesId: String): ContentCard? = withContext(Dispatchers.IO) {
        // getNextUp asks for one item and drops rows of other series, so firstOrNull picks the
        // only candidate. A 404 from the server also gives null.
        getNextUp(session, seriesId).toValidContentCards(session.serverUrl).firstOrNull()
    }

    suspend fun fetchFavoriteItems(
        session: EmbySession,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ContentItemsPage = withContext(Dispatchers.IO) {
        // The total falls back to the unfiltered item count, as in fetchLibraryItems.
        // getFavoriteItems always sets IsFavorite, so a Favorite filter adds nothing further.
        val response = getFavoriteItems(session, startIndex, limit, settings)
        ContentItemsPage(
            items = response.items.orEmpty().toValidContentCards(session.serverUrl),
            startIndex = startIndex,
            totalRecordCount = response.totalRecordCount ?: response.items.orEmpty().size
        )
    }


    suspend fun fetchPersonItems(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings,
    ): ContentItemsPage = withContext(Dispatchers.IO) {
        // Pages through movies, series and episodes that list personId among their people, sorted
        // and filtered by settings.
        val response = getPersonItems(session, personId, startIndex, limit, settings)
        ContentItemsPage(
            items = response.items.orEmpty().toValidContentCards(session.serverUrl),
            startIndex = startIndex,
            totalRecordCount = response.totalRecordCount ?: response.items.orEmpty().size,
        )
    }

    // Delegates to the overload that takes the query first. Only the dispatcher and the argument
    // order change here.
    suspend fun searchHints(
        session: EmbySession,
        query: String,
        limit: Int,
    ): List<ContentCard> = withContext(Dispatchers.IO) {
        searchHints(query, session, limit)
    }

    // Same pattern as searchHints: it delegates with the query first.
    suspend fun searchActorItems(
        session: EmbySession,
        query: String,
        limit: Int,
    ): List<ContentCard> = withContext(Dispatchers.IO) {
        searchActorItems(query, session, limit)
    }

    // Delegates with reordered arguments; scope and sort are handed to the query-first overload
    // unchanged.
    override suspend fun fetchSearchPage(
        session: EmbySession,
        query: String,
        scope: SearchQueryScope,
        sort: SearchSortOption,
        limit: Int,
    ): EmbySearchPage = withContext(Dispatchers.IO) {
        fetchSearchPage(query, limit, scope, session, sort)
    }
    override suspend fun fetchRecommendationsPage(
        session: EmbySession,
        limit: Int,
    ): EmbySearchPage = withContext(Dispatchers.IO) {
        // Delegates to the overload that takes limit first.
        fetchRecommendationsPage(limit, session)
    }

    override suspend fun fetchMineUserItems(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean,
    ): ItemListResponse = withContext(Dispatchers.IO) {
        // The network is forced when either the caller passes fresh or executeUserDataRead finds a
        // newer mutation revision; one reason is enough.
        val request = authorizedRequest(session, "Users/${session.userId}/Items", query)
            .withFreshPolicy(fresh)
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    override suspend fun fetchMineResumeItems(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean,
    ): ItemListResponse = withContext(Dispatchers.IO) {
        // Follows the same freshness rules as fetchMineUserItems, applied to the per-user resume
        // endpoint.
        val request = authorizedRequest(session, "Users/${session.userId}/Items/Resume", query)
            .withFreshPolicy(fresh)
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    override suspend fun fetchMineItem(
        session: EmbySession,
        itemId: String,
        fields: String,
    ): EmbyItem = withContext(Dispatchers.IO) {
        // EnableUserData brings favorite and played state back with the item. ImageTypeLimit 1
        // with Primary and Thumb keeps the image references to one of each type.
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

    // Fetches the mine, home and user-item listings from the Emby server, running
    // each request on the IO dispatcher and decoding the JSON reply.

    override suspend fun fetchMinePersons(
        session: EmbySession,
        query: Map<String, String>,
        fresh: Boolean,
    ): ItemListResponse = withContext(Dispatchers.IO) {
        // The Persons path is not scoped by user id, so any user filter must come from the
        // caller's query.
        val request = authorizedRequest(session, path = "Persons", query = query)
            .withFreshPolicy(fresh)
        gson.fromJson(executeUserDataRead(session, request), ItemListResponse::class.java)
    }

    override suspend fun fetchMineFavoriteCounts(session: EmbySession): EmbyItemCounts =
        withContext(Dispatchers.IO) {
            // Counts only this user's favorites, filtered through the UserId and IsFavorite query
            // values.
            val request = authorizedRequest(
                session = session,
                path = "Items/Counts",
                query = mapOf("UserId" to session.userId, "IsFavorite" to "true"),
            )
            gson.fromJson(executeUserDataRead(session, request), EmbyItemCounts::class.java)
        }

    // Views are read with plain execute, so a favorite or played write never forces them to the
    // network; only the cache eviction after such a write affects them.
    override suspend fun fetchHomeViews(session: EmbySession): ItemListResponse = withContext(Dispatchers.IO) {
        val request = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Views",
            query = EmbyHomeQueries.views(),
        )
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


    override suspend fun fetchHomeLatestItems(
        session: EmbySession,
        query: Map<String, String>
    ): List<EmbyItem> = withContext(Dispatchers.IO) {
        // parseItems accepts either a bare JSON array or an object with an Items field, so either
        // reply shape decodes into the same list.
        parseItems(executeUserDataRead(session, authorizedRequest(session, "Users/${session.userId}/Items/Latest", query)))
    }

    override suspend fun fetchHomeRecommendations(
        session: EmbySession,
        query: Map<String, String>
    ): List<EmbyRecommendationGroup> = withContext(Dispatchers.IO) {
        // The recommendations body is decoded as a top-level JSON array of groups, not as an
        // object with Items.
        executeUserDataRead(session, authorizedRequest(session, "Users/${session.userId}/Items/Recommendations", query)).let {
            gson.fromJson(it, Array<EmbyRecommendationGroup>::class.java).toList()
        }
    }

    override suspend fun fetchHomeItem(session: EmbySession, itemId: String, fields: String): EmbyItemDetail =
        withContext(Dispatchers.IO) {
            // Works like fetchMineItem but also asks for Backdrop and Logo images, and decodes
            // into the detail type.
            val request = authorizedRequest(
                session,
                "Users/${session.userId}/Items/$itemId",
                mapOf(
                    "Fields" to fields,
                    "EnableUserData" to "true",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Backdrop,Thumb,Logo"
                )
            )
            gson.fromJson(executeUserDataRead(session, request), EmbyItemDetail::class.java)
        }

    // Routes through setFavorite, so toggles made from home also record a mutation and clear the
    // HTTP cache.
    override suspend fun setHomeFavorite(session: EmbySession, itemId: String, favorite: Boolean) {
        setFavorite(session, itemId, favorite)
    }

    suspend fun fetchPlaybackInfo(
        session: EmbySession,
        itemId: String,
        maxStreamingBitrate: Long? = null,
        mediaSourceId: String? = null,
        audioStreamIndex: Int? = null,
        subtitleStreamIndex: Int? = null,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
        startTimeTicks: Long? = null,
        forceTranscoding: Boolean = false,
        forceVideoEncoding: Boolean = false
    ): PlaybackInfoResponse = withContext(Dispatchers.IO) {
        // Every option is forwarded by name. The defaults mean no bitrate cap, a server-chosen
        // source and streams, automatic subtitle delivery and no forced transcoding.
        playbackInfoWithFallback(
            session = session,
            itemId = itemId,
            audioStreamIndex = audioStreamIndex,
            subtitleStreamIndex = subtitleStreamIndex,
            mediaSourceId = mediaSourceId,
            maxStreamingBitrate = maxStreamingBitrate,
            subtitleDeliveryPreference = subtitleDeliveryPreference,
            startTimeTicks = startTimeTicks,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding
        )
    }

    suspend fun fetchPlaybackEnhancements(session: EmbySession, itemId: String): PlaybackEnhancements =
        withContext(Dispatchers.IO) {
            // Reuses the full detail request, whose field list includes Chapters, MediaSources and
            // MediaStreams, and then converts the result.
            getItemDetail(session, itemId).toPlaybackEnhancements()
        }

    override suspend fun setFavorite(session: EmbySession, itemId: String, isFavorite: Boolean) {
        withContext(Dispatchers.IO) {
            // favoriteUpdate builds the write request. executeUserDataMutation sends it, then
            // records the mutation so that later user-data reads bypass cached responses.
            executeUserDataMutation(
                session,
                favoriteUpdate(isFavorite, session, itemId)
            )
        }
    }

    override suspend fun setPlayed(session: EmbySession, itemId: String, isPlayed: Boolean) {
        withContext(Dispatchers.IO) {
            // Same flow as setFavorite, with the request built by playedUpdate.
            executeUserDataMutation(
                session,
                playedUpdate(isPlayed, session, itemId)
            )
        }
    }

    // Each report kind has its own Sessions endpoint. The when is exhaustive, so adding a kind
    // fails to compile until it is given a path.
    suspend fun reportPlayback(session: EmbySession, payload: PlaybackReportPayload) = withContext(Dispatchers.IO) {
        postPlaybackState(
            session,
            when (payload.kind) {
                PlaybackReportKind.Started -> "Sessions/Playing"
                PlaybackReportKind.Progress -> "Sessions/Playing/Progress"
                PlaybackReportKind.Stopped -> "Sessions/Playing/Stopped"
            },
            payload
        )
    }
    private suspend fun getLibraryItems(
        session: EmbySession,
        parentId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings,
        includeItemTypes: String? = null,
    ): ItemListResponse {
        // libraryItemsQuery sets Recursive from includeItemTypes; see there for how the filter
        // maps to query values.
        val request = authorizedRequest(
            session = session,
            path = "Users/${session.userId}/Items",
            query = libraryItemsQuery(
                parentId = parentId,
                startIndex = startIndex,
                limit = limit,
                settings = settings,
                includeItemTypes = includeItemTypes,
            ),
        )
        // Reads with plain execute. After a favorite or played write, the cache eviction in
        // invalidateUserDataReads is what keeps this read from returning a stored response.
        return gson.fromJson(execute(request), ItemListResponse::class.java)
    }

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
        // authorizedRequestBuilder adds the token headers and the method is switched to POST. A
        // failed report throws out of reportPlayback like any other call.
        execute(
            request = authorizedRequestBuilder(session, path)
                .post(body)
                .build(),
        )
    }

    override suspend fun fetchItemDetailDto(
        session: EmbySession,
        itemId: String,
        fresh: Boolean,
    ): EmbyItemDetail = withContext(Dispatchers.IO) {
        // A true fresh adds FORCE_NETWORK on top of the revision check in executeUserDataRead.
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
        // A null seasonId is passed as an empty string. getSeasonEpisodes treats that as absent
        // and resolves the season from seasonIndex.
        getSeasonEpisodes(session, seriesId, seasonId ?: "", seasonIndex, fresh)
    }

    override suspend fun fetchDetailResumeEpisodeDto(
        session: EmbySession,
        seriesId: String,
        fresh: Boolean,
    ): EmbyItem? = withContext(Dispatchers.IO) {
        // getNextUp requests a single item, so the result is the next episode or null, including
        // when the server answers 404.
        getNextUp(session, seriesId, fresh).firstOrNull()
    }

    override suspend fun fetchPersonSearchDtos(
        session: EmbySession,
        searchTerm: String,
        limit: Int,
        fresh: Boolean,
    ): List<EmbyItemDetail> = withContext(Dispatchers.IO) {
        // personTypes keeps its default of null, so people of every type match.
        getPersonSearch(session, searchTerm, limit, fresh = fresh)
    }
    override suspend fun fetchPersonFilmographyPageDto(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        fresh: Boolean
    ): ItemListResponse = withContext(Dispatchers.IO) {
        getPersonFilmographyPage(session, personId, startIndex, limit, fresh)
    }

    // The field list includes sources, streams and chapters along with series and parent image
    // references, so one request serves both the detail DTO and fetchPlaybackEnhancements. fresh
    // is applied before executeUserDataRead, which may force the network anyway.
    private suspend fun getItemDetail(session: EmbySession, itemId: String, fresh: Boolean = false): EmbyItemDetail =
        executeUserDataRead(
            session,
            authorizedRequest(
                session,
                "Users/${session.userId}/Items/$itemId",
                mapOf(
                    "Fields" to listOf(
                        "Overview", "ParentId", "Genres", "Studios", "People", "Taglines", "RunTimeTicks", "PremiereDate",
                        "ProductionYear", "CommunityRating", "OfficialRating", "ProductionLocations", "ProviderIds", "ImageTags",
                        "Type", "ChildCount", "MediaSources", "MediaStreams", "BackdropImageTags", "ParentBackdropImageTags",
                        "ParentBackdropItemId", "SeriesPrimaryImageTag", "SeriesId", "IndexNumber", "ParentIndexNumber", "Chapters"
                    ).joinToString(","),
                    "EnableUserData" to "true",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Backdrop,Thumb,Logo"
                )
            ).withFreshPolicy(fresh)
        ).let { gson.fromJson(it, EmbyItemDetail::class.java) }

    // Limit is clamped to 1..99, so 0 becomes 1 and 500 becomes 99. The query never asks for zero
    // items or an unbounded count.
    private suspend fun getSimilarItems(session: EmbySession, itemId: String, limit: Int = 12): List<EmbyItem> {
        val response = executeUserDataRead(
            session,
            authorizedRequest(
                session,
                "Items/$itemId/Similar",
                mapOf(
                    "UserId" to session.userId,
                    "Limit" to limit.coerceIn(1, 99).toString(),
                    "Fields" to "PrimaryImageAspectRatio,BackdropImageTags,CommunityRating,ProductionYear,ImageTags",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Backdrop,Thumb"
                )
            )
        )
        return parseItems(response)
    }

    // Also serves as the lookup in getSeasonEpisodes and in sibling reconciliation, both of which
    // pick a season by its indexNumber.
    private suspend fun getSeriesSeasons(session: EmbySession, seriesId: String, fresh: Boolean = false): List<EmbyItem> {
        val response = executeUserDataRead(
            session,
            authorizedRequest(
                session,
                "Shows/$seriesId/Seasons",
                mapOf(
                    "UserId" to session.userId,
                    "Fields" to "ItemCounts,PrimaryImageAspectRatio"
                )
            ).withFreshPolicy(fresh)
        )
        return parseItems(response)
    }

    private suspend fun getSeasonEpisodes(
        session: EmbySession,
        seriesId: String,
        seasonId: String,
        seasonIndex: Int? = null,
        fresh: Boolean = false
    ): List<EmbyItem> {
        // Without a season id, look it up by index; lookup failures other than
        // cancellation or an expired session leave the season id unresolved.
        val resolvedSeasonId = seasonId.takeIf { it.isNotBlank() }
            ?: seasonIndex?.let { requestedIndex ->
                val seasons = try {
                    getSeriesSeasons(session, seriesId, fresh)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: SessionExpiredException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                // For example, with seasonIndex 2 and seasons numbered 1, 2 and 3, the id of the
                // season numbered 2 is used. No match, a blank id, or a swallowed failure leaves
                // resolvedSeasonId null.
                seasons
                    ?.firstOrNull { it.indexNumber == requestedIndex }
                    ?.id
                    ?.takeIf(String::isNotBlank)
            }
        // The linked map keeps the query parameters in insertion order. The same field list is
        // reused for sibling series and for next-up.
        val baseQuery = linkedMapOf(
            "UserId" to session.userId,
            "Fields" to "MediaSources,MediaStreams,Overview,UserData,ProductionYear,PremiereDate,PrimaryImageAspectRatio,ImageTags,BackdropImageTags,SeriesId,ParentId,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag",
            "EnableImageTypes" to "Primary,Backdrop,Thumb",
            "ImageTypeLimit" to "1"
        ).also { query ->
            seasonIndex?.let { query["Season"] = it.toString() }
            // Season and SeasonId can both be set, only one, or neither. When neither index nor id
            // is known, the query carries no season filter at all.
            resolvedSeasonId?.let { query["SeasonId"] = it }
        }
        // Only the requested series is paged here. Rows from other series that share its provider
        // ids are added during reconciliation.
        val firstPage = paginateSeasonEpisodes(session, seriesId, baseQuery, fresh)
        return reconcileEpisodes(session, firstPage, seriesId, resolvedSeasonId, seasonIndex, fresh)
    }

    // Pages through the episodes of a series in chunks of up to 120, stopping at 600 items,
    // an empty or short page, or once the reported total has been reached.
    private suspend fun paginateSeasonEpisodes(
        session: EmbySession,
        seriesId: String,
        baseQuery: Map<String, String>,
        fresh: Boolean,
    ): List<EmbyItem> {
        // Accumulates rows across pages and is returned even when the loop ends early.
        val all = mutableListOf<EmbyItem>()
        var start = 0
        // Caps the rows gathered at MAX_EPISODES_PER_SEASON, however many the server reports.
        while (start < MAX_EPISODES_PER_SEASON) {
            // Asks for at most one page size and never more than the cap still allows. For
            // example, at start 540 the limit is 60, not 120.
            val limit = minOf(EPISODE_PAGE_SIZE, MAX_EPISODES_PER_SEASON - start)
            val request = authorizedRequest(
                session = session,
                path = "Shows/$seriesId/Episodes",
                query = baseQuery + mapOf("StartIndex" to start.toString(), "Limit" to limit.toString()),
            ).withFreshPolicy(fresh)
            val page = parseItemPage(executeUserDataRead(session, request))
            val items = page.items.orEmpty()
            all += items
            // An empty page stops paging, so a server that keeps reporting a larger total cannot
            // cause an endless loop.
            if (items.isEmpty()) {
                return all
            }
            // Advances by the rows actually received rather than by the limit requested, so the
            // next StartIndex follows on directly from this page.
            start += items.size
            // With a total of 250, pages start at 0 and at 120 and both return 120 rows. The third
            // page returns 10 rows, so start becomes 250 and paging stops. Without a total, a page
            // shorter than its limit ends paging.
            if (page.totalRecordCount?.let { start >= it } == true || items.size < limit) {
                return all
            }
        }
        return all
    }


    private suspend fun reconcileEpisodes(
        session: EmbySession,
        rows: List<EmbyItem>,
        logicalSeriesId: String,
        resolvedSeasonId: String?,
        seasonIndex: Int?,
        fresh: Boolean,
    ): List<EmbyItem> {
        // A mutable copy, because rows from sibling series are appended to it in place.
        val rawRows = rows.toMutableList()
        // Collects series ids of rows in the requested season that name a different series than
        // the logical one. They are sorted for a stable order and capped at 31, so the identity
        // batch below holds at most 32 ids.
        val crossSeriesIds = rawRows
            .mapNotNull { item ->
                item.seriesId.normalizedId().takeIf { seriesId ->
                    item.parentIndexNumber == seasonIndex &&
                        seriesId != null &&
                        seriesId != logicalSeriesId
                }
            }
            .toSortedSet()
            .take(31)
        // Stays null unless the identity batch succeeds and contains the logical series itself.
        var resolvedIdentity: EmbySeriesIdentity? = null
        // Series ids whose rows may be accepted even though they differ from the logical series.
        var proofIds = emptySet<String>()
        if (crossSeriesIds.isNotEmpty()) {
            // runCatching also catches coroutine cancellation, which is why both the success and
            // the failure handlers rethrow CancellationException and SessionExpiredException. Any
            // other failure leaves proofIds empty, so cross-series rows are rejected.
            runCatching {
                // The logical series is fetched in the same batch so that every candidate can be
                // compared against its identity.
                val batchIds = listOf(logicalSeriesId) + crossSeriesIds
                getSeriesIdentities(session, batchIds, fresh)
                    .mapNotNull { identity -> identity.id.normalizedId()?.let { it to identity } }
                    .toMap()
            }.onSuccess { identitiesById ->
                resolvedIdentity = identitiesById[logicalSeriesId]
                // A candidate series joins proofIds only when its identity shares the target's
                // provider ids under representsSameLogicalSeries. Candidates whose lookup failed
                // are absent from the map and so excluded.
                proofIds = resolvedIdentity?.let { target ->
                    runCatching {
                        crossSeriesIds.filterTo(linkedSetOf()) { candidateId ->
                            identitiesById[candidateId]?.let { candidate ->
                                representsSameLogicalSeries(target, candidate)
                            } == true
                        }
                    }.getOrElse { throwable ->
                        if (throwable is CancellationException || throwable is SessionExpiredException) {
                            throw throwable
                        }
                        emptySet()
                    }
                }.orEmpty()
            }.onFailure { throwable ->
                if (throwable is CancellationException || throwable is SessionExpiredException) {
                    throw throwable
                }
            }
        }

        // Sibling search runs only when the logical identity was resolved and has a name of at
        // least two characters. That in turn requires at least one cross-series row in the first
        // pass.
        if (resolvedIdentity?.name.normalizedName() != null) {
            // Every series id already present is passed on, so the search does not return any of
            // them again.
            val existingSeriesIds = (
                rawRows.mapNotNull { item -> item.seriesId.normalizedId() }.toSet() +
                    logicalSeriesId
                )
            // Takes at most MAX_SIBLING_SERIES_EPISODE_FETCHES siblings, so the extra paging is
            // bounded at that many series.
            searchEquivalentSiblingSeriesIds(session, requireNotNull(resolvedIdentity), existingSeriesIds, fresh)
                .take(MAX_SIBLING_SERIES_EPISODE_FETCHES)
                .forEach { siblingSeriesId ->
                    val siblingSeasonId = runCatching {
                        getSeriesSeasons(session, siblingSeriesId, fresh)
                            .firstOrNull { season -> season.indexNumber == seasonIndex }
                            ?.id
                            ?.takeIf { it.isNotBlank() }
                    }.getOrElse { throwable ->
                        if (throwable is CancellationException || throwable is SessionExpiredException) throw throwable
                        null
                    }
                    // Uses the same fields as the main query. Season falls back to "0" when no
                    // index was given, because this map requires a value.
                    val query = linkedMapOf(
                        "UserId" to session.userId,
                        "Fields" to "MediaSources,MediaStreams,Overview,UserData,ProductionYear,PremiereDate,PrimaryImageAspectRatio,ImageTags,BackdropImageTags,SeriesId,ParentId,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag",
                        "EnableImageTypes" to "Primary,Backdrop,Thumb",
                        "ImageTypeLimit" to "1",
                        "Season" to (seasonIndex ?: 0).toString(),
                    )
                    siblingSeasonId?.let { query["SeasonId"] = it }
                    // A failing sibling contributes no rows instead of failing the whole listing.
                    // appendUniqueEpisodes adds only rows whose ids are not already present.
                    runCatching { paginateSeasonEpisodes(session, siblingSeriesId, query, fresh) }
                        .getOrElse { throwable ->
                            if (throwable is CancellationException || throwable is SessionExpiredException) throw throwable
                            emptyList()
                        }
                        .also { appendUniqueEpisodes(it, rawRows) }
                    // The sibling counts as proven even when its fetch returned nothing. The
                    // search already checked that it represents the same logical series.
                    proofIds = proofIds + siblingSeriesId
                }
        }

        // Each row keeps its position in rawRows as responseOffset. Rows of the requested series
        // come first and sibling rows after, so on ties the requested series wins.
        val reconciled = rawRows.mapIndexedNotNull { index, item ->
            val strictPhysical = item.matchesStrictPhysicalIdentity(logicalSeriesId, seasonIndex)
            // A cross row is accepted only in the exact requested season and only when its series
            // id was proven equivalent.
            val crossAccepted = item.parentIndexNumber == seasonIndex &&
                item.seriesId.normalizedId().let { physicalId ->
                    physicalId != null && physicalId != logicalSeriesId && physicalId in proofIds
                }
            if (!strictPhysical && !crossAccepted) return@mapIndexedNotNull null
            val canonicalSeasonId = resolvedSeasonId.normalizedId()
            val itemSeasonId = item.parentId.normalizedId()
            // Only strict rows are judged against the season id. For example, a strict row whose
            // parentId names a different season than resolvedSeasonId is kept but demoted to
            // priority 1.
            val seasonValid = !strictPhysical ||
                canonicalSeasonId == null ||
                itemSeasonId == null ||
                itemSeasonId == canonicalSeasonId
            // The priority is 0 for a strict row in the right season, 1 for a strict row in
            // another season, and 2 for an accepted cross-series row. deduplicatedAndSorted
            // prefers the lower value.
            ReconciledEpisodeRow(
                item,
                when {
                    strictPhysical && seasonValid -> 0
                    strictPhysical -> 1
                    else -> 2
                },
                index,
            )
        }
        return deduplicatedAndSorted(reconciled)
    }

    // Searches series by name and keeps those that represent the same logical series,
    // skipping ids that are already known. Any failure other than cancellation yields no ids.
    private suspend fun searchEquivalentSiblingSeriesIds(
        session: EmbySession,
        targetIdentity: EmbySeriesIdentity,
        knownPhysicalIds: Set<String>,
        fresh: Boolean
    ): List<String> {
        // Without a usable name there is nothing to search for, so no request is sent.
        val name = targetIdentity.name.normalizedName() ?: return emptyList()
        return try {
            // Searches only Series, with just ProviderIds returned. The candidate count is capped
            // at MAX_SERIES_IDENTITY_CANDIDATES and the total count is skipped.
            val request = authorizedRequest(
                session,
                "Users/${session.userId}/Items",
                mapOf(
                    "Recursive" to "true",
                    "IncludeItemTypes" to "Series",
                    "SearchTerm" to name,
                    "Fields" to "ProviderIds",
                    "EnableTotalRecordCount" to "false",
                    "Limit" to MAX_SERIES_IDENTITY_CANDIDATES.toString()
                )
            ).withFreshPolicy(fresh)
            val response = gson.fromJson(execute(request), EmbySeriesIdentityPage::class.java)
            // The set starts with the known ids, so both known series and duplicate candidates in
            // the reply are skipped.
            val seen = knownPhysicalIds.toMutableSet()
            response.items.orEmpty().mapNotNull { candidate ->
                val candidateId = candidate.id.normalizedId() ?: return@mapNotNull null
                if (!seen.add(candidateId)) return@mapNotNull null
                // A candidate is kept only when representsSameLogicalSeries accepts it against the
                // target identity.
                candidateId.takeIf { representsSameLogicalSeries(targetIdentity, candidate) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            emptyList()
        }
    }

    // Appends rows from extraRows whose normalized id is new, mutating rows in place. Extra rows
    // without an id are skipped, and duplicates inside extraRows are added only once.
    private fun appendUniqueEpisodes(
        extraRows: List<EmbyItem>,
        rows: MutableList<EmbyItem>
    ) {
        val seen = rows.mapNotNull { it.id.normalizedId() }.toMutableSet()
        extraRows.forEach { row ->
            val rowId = row.id.normalizedId() ?: return@forEach
            if (seen.add(rowId)) {
                rows.add(row)
            }
        }
    }

    private suspend fun getSeriesIdentities(
        session: EmbySession,
        ids: List<String>,
        fresh: Boolean
    ): List<EmbySeriesIdentity> = coroutineScope {
        // Runs one identity lookup per distinct id concurrently inside coroutineScope. If one
        // lookup rethrows, the scope cancels the other lookups and the error propagates. Results
        // keep the input order, minus failures and nulls.
        ids.distinct().map { id ->
            async {
                // One failing lookup becomes null and is dropped, so it does not fail the other
                // lookups. Cancellation and an expired session still propagate.
                runCatching { getSeriesIdentity(session, id, fresh = fresh) }.getOrElse { throwable ->
                    if (throwable is CancellationException || throwable is SessionExpiredException) throw throwable
                    null
                }
            }
        }.awaitAll().filterNotNull()
    }

    internal suspend fun getSeriesIdentity(
        session: EmbySession,
        id: String,
        fresh: Boolean
    ): EmbySeriesIdentity? {
        val request = authorizedRequest(
            session,
            "Users/${session.userId}/Items/$id",
            mapOf("Fields" to "ProviderIds")
        ).withFreshPolicy(fresh)
        // Uses plain execute. The result can be null when Gson decodes an empty body.
        return gson.fromJson(execute(request), EmbySeriesIdentity::class.java)
    }

    private suspend fun getNextUp(
        session: EmbySession,
        seriesId: String,
        fresh: Boolean = false
    ): List<EmbyItem> {
        // Limit 1 with this series' id asks the server for just the next episode to watch.
        val request = authorizedRequest(
            session,
            "Shows/NextUp",
            mapOf(
                "UserId" to session.userId,
                "SeriesId" to seriesId,
                "Limit" to "1",
                "Fields" to "MediaSources,MediaStreams,Overview,UserData,ProductionYear,PremiereDate,PrimaryImageAspectRatio,ImageTags,BackdropImageTags,SeriesId,ParentId,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "ImageTypeLimit" to "1"
            )
        ).withFreshPolicy(fresh)
        return try {
            val response = executeUserDataRead(session, request)
            // Drops rows that name another series but keeps rows without a series id.
            parseItemPage(response).items.orEmpty().filter { item ->
                item.seriesId == null || item.seriesId == seriesId
            }
        } catch (error: EmbyHttpException) {
            // A 404 is read as "nothing next up" and gives an empty list. Every other HTTP error
            // propagates.
            if (error.statusCode == 404) emptyList() else throw error
        }
    }

    private suspend fun getFavoriteItems(
        session: EmbySession,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ItemListResponse {
        // Recursive with IsFavorite returns favorites from every library; sort and paging come
        // from settings.
        val query = linkedMapOf(
            "Recursive" to "true",
            "SortBy" to settings.sort.apiValue,
            "SortOrder" to settings.sort.apiSortOrder,
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to "PrimaryImageAspectRatio,ProductionYear,ChildCount,UserData,BackdropImageTags",
            "IsFavorite" to "true"
        )
        // Played and Unplayed add their own flag. All and Favorite add nothing, because IsFavorite
        // is already in the query.
        when (settings.filter) {
            LibraryFilter.Played -> query["IsPlayed"] = "true"
            LibraryFilter.Unplayed -> query["IsUnplayed"] = "true"
            LibraryFilter.All, LibraryFilter.Favorite -> Unit
        }
        val request = authorizedRequest(session, "Users/${session.userId}/Items", query)
        val response = executeUserDataRead(session, request)
        return gson.fromJson(response, ItemListResponse::class.java)
    }

    private suspend fun getPersonItems(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ItemListResponse {
        // Movies, series and episodes linked to personId through PersonIds, across all libraries.
        val query = linkedMapOf(
            "Recursive" to "true",
            "SortBy" to settings.sort.apiValue,
            "SortOrder" to settings.sort.apiSortOrder,
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "PersonIds" to personId,
            "IncludeItemTypes" to "Movie,Series,Episode",
            "Fields" to "PrimaryImageAspectRatio,ProductionYear,ChildCount,UserData,BackdropImageTags"
        )
        // Each filter maps to one query flag; All adds none.
        when (settings.filter) {
            LibraryFilter.Favorite -> query["IsFavorite"] = "true"
            LibraryFilter.Played -> query["IsPlayed"] = "true"
            LibraryFilter.Unplayed -> query["IsUnplayed"] = "true"
            LibraryFilter.All -> Unit
        }
        val request = authorizedRequest(session, "Users/${session.userId}/Items", query)
        val response = executeUserDataRead(session, request)
        return gson.fromJson(response, ItemListResponse::class.java)
    }

    internal suspend fun getPersonSearch(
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
            // Limit is clamped to 1..50, so 0 becomes 1 and 200 becomes 50.
            put("Limit", limit.coerceIn(1, 50).toString())
            // PersonTypes is sent only when non-blank, so an empty string never narrows the
            // search.
            if (!personTypes.isNullOrBlank()) put("PersonTypes", personTypes)
        }
        val request = authorizedRequest(session, "Persons", query).withFreshPolicy(fresh)
        val response = executeUserDataRead(session, request)
        return gson.fromJson(response, PersonDetailListResponse::class.java).items.orEmpty()
    }

    private suspend fun getPersonFilmographyPage(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        fresh: Boolean = false
    ): ItemListResponse {
        // Pages a person's movies and series, newest production year first and then by sort name.
        // startIndex is floored at 0 and limit at 1.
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
        // All person ids go into one comma-separated PersonIds value, so items linked to any of
        // them are returned. Limit is floored at 1.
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
        // Keeps only the latest IOException. Other exception types from a candidate, such as a
        // JSON parse error, escape at once without trying the remaining URLs.
        var lastError: IOException? = null
        // serverUrlCandidates runs before any request, so one invalid URL throws
        // IllegalArgumentException before anything is sent.
        serverUrlCandidates(rawServerUrls).forEach { candidate ->
            try {
                // A return from inside the inline forEach leaves resolveServer with the first
                // candidate that answers.
                return candidate to getPublicSystemInfo(candidate)
            } catch (error: IOException) {
                lastError = error
            }
        }
        // Reached when every candidate failed, or when the list held no non-blank URL, in which
        // case lastError is null.
        throw lastError ?: IOException("无法连接到 Emby 服务器。")
    }

    suspend fun getPublicSystemInfo(serverUrl: String): PublicSystemInfo {
        // Carries the device authorization header with no session and no token, because it runs
        // before login.
        val request = Request.Builder()
            .url(url(serverUrl, "System/Info/Public"))
            .addHeader("X-Emby-Authorization", buildAuthHeader())
            .get()
            .build()
        // Uses interactiveClient, so an unreachable candidate fails within the short timeout and
        // the next one is tried.
        val response = execute(request, httpClient = interactiveClient)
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
        if (parentId.isNullOrBlank()) {
            query["IncludeItemTypes"] = "Movie,Series"
        } else {
            query["ParentId"] = parentId
        }
        val request = authorizedRequest(session, "Users/${session.userId}/Items/Latest", query)
        return parseItems(executeUserDataRead(session, request))
    }

    // Uses a new InMemoryEmbyUserDataMutationTracker instead of the default
    // ProcessEmbyUserDataMutationTracker, and the baseline device capabilities.
    constructor(
        gson: Gson,
        client: OkHttpClient,
        deviceIdProvider: () -> String,
    ) : this(
        gson = gson,
        client = client,
        deviceIdProvider = deviceIdProvider,
        userDataMutationTracker = InMemoryEmbyUserDataMutationTracker(),
    )

    // Same as the three-argument constructor, but with the caller's device capabilities provider.
    constructor(
        gson: Gson,
        client: OkHttpClient,
        deviceIdProvider: () -> String,
        deviceCapabilitiesProvider: PlaybackDeviceCapabilitiesProvider,
    ) : this(
        gson = gson,
        client = client,
        deviceIdProvider = deviceIdProvider,
        userDataMutationTracker = InMemoryEmbyUserDataMutationTracker(),
        deviceCapabilitiesProvider = deviceCapabilitiesProvider,
    )

    private suspend fun getViewItemCount(
        session: EmbySession,
        parentId: String,
    ): Int {
        val request =
            authorizedRequest(
                session = session,
                path = "Users/${session.userId}/Items",
                query =
                    mapOf(
                        "ParentId" to parentId,
                        "Recursive" to "true",
                        "Limit" to "0",
                        "EnableTotalRecordCount" to "true",
                    ),
            )
        val body = execute(request)
        return gson.fromJson(body, ItemListResponse::class.java).totalRecordCount ?: 0
    }

    private suspend fun getResumeItems(session: EmbySession): List<EmbyItem> {
        val request =
            authorizedRequest(
                session = session,
                path = "Users/${session.userId}/Items/Resume",
                query =
                    mapOf(
                        "Limit" to "12",
                        "MediaTypes" to "Video",
                        "Fields" to "PrimaryImageAspectRatio,ProductionYear,UserData,RunTimeTicks,BackdropImageTags,Overview,Genres,SeriesName,ParentIndexNumber,IndexNumber",
                    ),
            )
        return parseItems(executeUserDataRead(session, request))
    }

    // Accepts a bare array or an object with an Items field, and yields an empty list for any
    // other JSON shape. Text that is not JSON makes JsonParser throw.
    internal fun parseItems(response: String): List<EmbyItem> {
        val element = JsonParser.parseString(response)
        return when {
            element.isJsonArray -> gson.fromJson(element, Array<EmbyItem>::class.java).toList()
            element.isJsonObject && element.asJsonObject.has("Items") ->
                gson.fromJson(element.asJsonObject.get("Items"), Array<EmbyItem>::class.java).toList()
            else -> emptyList()
        }
    }

    // Stricter than parseItems: any shape other than a bare array or an object with Items throws
    // IOException. A bare array is wrapped with its items only.
    private fun parseItemPage(response: String): ItemListResponse {
        val element = JsonParser.parseString(response)
        return when {
            element.isJsonArray -> ItemListResponse(gson.fromJson(element, Array<EmbyItem>::class.java).toList())
            element.isJsonObject && element.asJsonObject.has("Items") ->
                gson.fromJson(element, ItemListResponse::class.java) ?: throw IOException("Emby item page is empty.")
            else -> throw IOException("Emby item page is malformed.")
        }
    }

    // Fixes the method to GET. authorizedRequestBuilder is used directly when a body must be
    // posted.
    internal fun authorizedRequest(
        session: EmbySession,
        path: String,
        query: Map<String, String> = emptyMap(),
    ): Request = authorizedRequestBuilder(session, path, query).get().build()

    // Sends the session token both as X-Emby-Token and inside the session-aware authorization
    // header. No method is set, so callers choose it.
    internal fun authorizedRequestBuilder(
        session: EmbySession,
        path: String,
        query: Map<String, String> = emptyMap(),
    ): Request.Builder = Request.Builder()
        .url(url(session.serverUrl, path, query))
        .addHeader("X-Emby-Token", session.accessToken)
        .addHeader("X-Emby-Authorization", buildAuthHeader(session))

    // Leaves the request unchanged unless fresh is true. FORCE_NETWORK makes OkHttp skip its
    // cache, and the explicit no-cache header travels with the request.
    internal fun Request.withFreshPolicy(
        fresh: Boolean,
    ): Request = if (fresh) {
        newBuilder()
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("Cache-Control", "no-cache")
            .build()
    } else {
        this
    }

    internal suspend fun executeUserDataRead(
        session: EmbySession,
        request: Request,
    ): String {
        // The scope keys the observed revision, while the tracker is asked for the current
        // revision of the session itself.
        val scope = EmbyUserDataMutationScope.from(session)
        val mutationRevision = userDataMutationTracker.currentRevision(session)
        val observedRevision = observedUserDataMutationRevisions[scope] ?: 0L
        // For example, if the tracker says 3 and this scope last read at 2, the read is forced
        // fresh. At 3 and 3 the cache may answer.
        val freshRequest = request.withFreshPolicy(fresh = mutationRevision > observedRevision)
        val response = execute(freshRequest)
        // Recorded only after execute succeeds, so a failed read leaves the old value and the next
        // read is forced fresh again.
        observedUserDataMutationRevisions[scope] = mutationRevision
        return response
    }

    private suspend fun executeUserDataMutation(session: EmbySession, request: Request) {
        execute(request)
        // Cached user-data reads are dropped so the new favorite or played state is read fresh.
        invalidateUserDataReads(session)
    }

    internal fun invalidateUserDataReads(session: EmbySession) {
        // The mutation is recorded before the cache is cleared, so a read that starts after this
        // point sees the newer revision even if eviction fails.
        userDataMutationTracker.markMutation(session)
        try {
            // Evicts the whole shared cache, not only this user's entries. interactiveClient
            // shares it, so its cached responses go too.
            client.cache?.evictAll()
        } catch (e: IOException) {
            AppLog.warning(
                tag = "EmbyApiClient",
                message = "Unable to clear HTTP response cache after user-data write.",
                context = mapOf("operation" to "user_data_cache_invalidation"),
                incidentKind = IncidentKind.Persistence,
                category = IncidentCategory.Persistence,
            )
        }
    }

    internal suspend fun execute(
        request: Request,
        mapUnauthorizedToSessionExpired: Boolean = true,
        httpClient: OkHttpClient = client,
    ): String = suspendCancellableCoroutine { continuation ->
        val call = httpClient.newCall(request)
        // Cancelling the coroutine cancels the OkHttp call, which aborts the blocking execute
        // below with an IOException.
        continuation.invokeOnCancellation { call.cancel() }
        try {
            // call.execute blocks this thread, which is why callers switch to Dispatchers.IO
            // first. use closes the response on every path.
            val body =
                call.execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        AppLog.warning(
                            tag = "EmbyApiClient",
                            message = "Emby request failed with HTTP ${response.code}",
                            context =
                                mapOf(
                                    "serverUrl" to request.url.host,
                                    "method" to request.method,
                                    "path" to request.url.encodedPath,
                                    "statusCode" to response.code,
                                ),
                            incidentKind =
                                if (response.code == 401 || response.code == 403) {
                                    IncidentKind.Authentication
                                } else {
                                    IncidentKind.Network
                                },
                            category =
                                if (response.code == 401 || response.code == 403) {
                                    IncidentCategory.Authentication
                                } else {
                                    IncidentCategory.Network
                                },
                        )
                        // With mapping on, an auth failure becomes SessionExpiredException, so
                        // callers can tell an expired session from other HTTP errors.
                        if (mapUnauthorizedToSessionExpired && (response.code == 401 || response.code == 403)) {
                            throw SessionExpiredException("")
                        }
                        // The message is the error body cut to 240 characters, or "HTTP <code>"
                        // when the body is blank.
                        throw EmbyHttpException(response.code, responseBody.ifBlank { "HTTP ${response.code}" }.take(240))
                    }
                    responseBody
                }
            // The isActive checks skip resuming a continuation that was already cancelled, for
            // example when the cancellation aborted the call.
            if (continuation.isActive) {
                continuation.resume(body)
            }
        } catch (error: Throwable) {
            if (continuation.isActive) {
                continuation.resumeWithException(error)
            }
        }
    }

    // Cards whose mapped id is blank are dropped, so the lists shown never contain an item that
    // cannot be opened.
    internal fun List<EmbyItem>.toValidContentCards(serverUrl: String): List<ContentCard> = mapNotNull { item ->
        item.toCard(serverUrl).takeIf { it.id.isNotBlank() }
    }

    // Without a session this produces the pre-login device header; with one, the session is
    // included. The device id is re-read on every call.
    private fun buildAuthHeader(session: EmbySession? = null): String =
        EmbyRequestHeaders.authorization(
            session = session,
            deviceId = deviceIdProvider(),
        )

    // Each call snapshots the current device capabilities. minTranscodeAudioChannels defaults to
    // 2.
    internal fun androidTvDeviceProfile(
        maxStreamingBitrate: Long?,
        requiresVideoEncoding: Boolean,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference,
        minTranscodeAudioChannels: Int = 2,
    ): Map<String, Any?> = EmbyAndroidTvDeviceProfile.build(
        maxStreamingBitrate = maxStreamingBitrate,
        requiresVideoEncoding = requiresVideoEncoding,
        subtitleDeliveryPreference = subtitleDeliveryPreference,
        capabilities = deviceCapabilitiesProvider.snapshot(),
        minTranscodeAudioChannels = minTranscodeAudioChannels,
    )

    private fun url(
        serverUrl: String,
        path: String,
        query: Map<String, String> = emptyMap(),
    ): HttpUrl {
        val builder = serverUrl.trimEnd('/') + "/" + path.trimStart('/')
        return builder.toHttpUrl().newBuilder().apply {
            // addQueryParameter percent-encodes names and values, so search terms with spaces or
            // symbols are sent intact.
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
    }

    companion object {
        const val DEFAULT_SERVER_NAME = "Emby"
        internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        internal val EMPTY_REQUEST_BODY = ByteArray(0).toRequestBody(null)
        /**
         * Applied to connect, read, write and the whole call of interactiveClient.
         */
        private const val INTERACTIVE_TIMEOUT_SECONDS = 8L
        /**
         * Page size and cap for paginateSeasonEpisodes: at most five full pages of 120 rows reach
         * the 600-row cap.
         */
        private const val EPISODE_PAGE_SIZE = 120
        private const val MAX_EPISODES_PER_SEASON = 600
        /**
         * Caps the series candidates returned by the sibling name search.
         */
        private const val MAX_SERIES_IDENTITY_CANDIDATES = 32
        /**
         * Caps how many sibling series have their episodes paged in reconcileEpisodes.
         */
        private const val MAX_SIBLING_SERIES_EPISODE_FETCHES = 4
        private const val SERIES_IDENTITY_FALLBACK_CONCURRENCY = 4
        private const val DETAIL_EPISODE_FIELDS = "MediaSources,MediaStreams,Overview,UserData," +
            "ProductionYear,PremiereDate,PrimaryImageAspectRatio,ImageTags,BackdropImageTags," +
            "SeriesId,ParentId,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag"

        /**
         * Recursive is "true" only when includeItemTypes is non-blank. For example, a Movie type
         * filter searches the whole folder tree, while no type filter lists only the direct
         * children of parentId.
         */
        fun libraryItemsQuery(
            parentId: String,
            startIndex: Int,
            limit: Int,
            settings: LibraryBrowseSettings,
            includeItemTypes: String? = null,
        ): Map<String, String> = linkedMapOf(
            "ParentId" to parentId,
            "Recursive" to (if (includeItemTypes.isNullOrBlank()) "false" else "true"),
            "SortBy" to settings.sort.apiValue,
            "SortOrder" to settings.sort.apiSortOrder,
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to "PrimaryImageAspectRatio,ProductionYear,ChildCount,UserData,BackdropImageTags,CommunityRating,RunTimeTicks",
        ).apply {
            if (!includeItemTypes.isNullOrBlank()) {
                put("IncludeItemTypes", includeItemTypes)
            }
            // Each filter adds at most one flag; All adds nothing.
            when (settings.filter) {
                LibraryFilter.All -> Unit
                LibraryFilter.Played -> put("IsPlayed", "true")
                LibraryFilter.Unplayed -> put("IsUnplayed", "true")
                LibraryFilter.Favorite -> put("IsFavorite", "true")
            }
        }

        /**
         * ServerUrlPolicy adds an http scheme when it is missing. A null result becomes
         * IllegalArgumentException, which stops resolveServer before any request.
         */
        fun normalizeServerUrl(rawValue: String): String {
            return ServerUrlPolicy.normalize(
                rawValue = rawValue,
                addDefaultHttpScheme = true,
            ) ?: throw IllegalArgumentException("Invalid Emby server URL")
        }

        fun serverUrlCandidates(rawValues: List<String>): List<String> {
            val candidates = buildList {
                // Blank entries are skipped. Each remaining URL is added both as normalized and
                // with "/emby" appended, unless it already ends with "/emby" in any letter case.
                rawValues.filter { it.isNotBlank() }.forEach { raw ->
                    val normalized = normalizeServerUrl(raw)
                    add(normalized)
                    if (!normalized.endsWith("/emby", ignoreCase = true)) {
                        add("$normalized/emby")
                    }
                }
            }
            // distinct keeps the first occurrence. For example, ["h", "h/emby"] normalizes to h,
            // h/emby, h/emby and ends as [h, h/emby].
            return candidates.distinct()
        }
    }
}

/**
 * The property names match the JSON keys exactly, because Gson maps field names as written.
 */
internal data class EmbyJellyfinConnectResponseDto(
    val SuccessfulLogin: Boolean? = null,
    val ResultUrl: String? = null,
    val SecureToken: String? = null,
    val AccessToken: String? = null,
    val ServerId: String? = null,
    val ServerName: String? = null,
    val User: EmbyJellyfinConnectUserDto? = null,
)

internal data class EmbyJellyfinConnectUserDto(
    val Id: String? = null,
    val Name: String? = null,
)

/**
 * Every field is nullable, so keys missing from the JSON decode as null instead of failing.
 */
internal data class EmbyUserConfigurationDto(
    val AudioLanguagePreference: String? = null,
    val PlayDefaultAudioTrack: Boolean? = null,
    val SubtitleLanguagePreference: String? = null,
    val DisplayMissingEpisodes: Boolean? = null,
    val DisplayUnairedEpisodes: Boolean? = null,
    val SubtitleMode: String? = null,
    val EnableLocalPassword: Boolean? = null,
    val OrderedViews: List<String>? = null,
    val HidePlayedInLatest: Boolean? = null,
    val RememberAudioSelections: Boolean? = null,
    val RememberSubtitleSelections: Boolean? = null,
    val LatestItemsExcludes: List<String>? = null,
)

internal data class PlaybackProgressBody(
    val ItemId: String,
    val MediaSourceId: String?,
    val PositionTicks: Long,
    val CanSeek: Boolean,
    val PlayMethod: String,
    val RepeatMode: String,
)

internal data class PlaybackStopBody(
    val ItemId: String,
    val MediaSourceId: String?,
    val PositionTicks: Long,
    val Failed: Boolean,
)

internal data class PlaybackInfoBody(
    val userId: String,
    val AutoOpenLiveStream: Boolean,
    val DeviceProfile: Map<String, Any>,
)

internal data class OpenLiveStreamBody(
    val UserId: String,
    val PlaySessionId: String,
    val OpenToken: String,
    val ItemId: String,
    val AutoOpenLiveStream: Boolean,
    val DeviceProfile: Map<String, Any>,
)

internal data class CloseLiveStreamBody(
    val LiveStreamId: String,
)

internal data class EmbyItemPayloadDto(
    val Payload: String,
)

private val AUTHORITATIVE_SERIES_PROVIDER_KEYS = setOf("", "", "", "", "", "", "", "")

/**
 * logicalSeriesId is compared as given, while the row's series id is trimmed first. A row without
 * a series id counts as belonging to the logical series.
 */
private fun EmbyItem.matchesStrictPhysicalIdentity(logicalSeriesId: String?, seasonIndex: Int?): Boolean {
    val row = this
    val physicalSeriesId = row.seriesId?.trim()?.takeIf { it.isNotEmpty() }
    return (physicalSeriesId == null || physicalSeriesId == logicalSeriesId) &&
        (seasonIndex == null || row.parentIndexNumber == seasonIndex)
}

/**
 * Both sides must be of type Series, case-insensitively. Any shared provider key with differing
 * values rejects the pair; otherwise at least one shared key must be in
 * AUTHORITATIVE_SERIES_PROVIDER_KEYS.
 */
private fun representsSameLogicalSeries(
    leftIdentity: EmbySeriesIdentity,
    rightIdentity: EmbySeriesIdentity
): Boolean {
    if (!leftIdentity.type.equals("Series", ignoreCase = true) ||
        !rightIdentity.type.equals("Series", ignoreCase = true)
    ) return false
    // A missing or conflicting provider map on either side means the series cannot be matched.
    val leftProviders = normalizedProviderIds(leftIdentity.providerIds) ?: return false
    val rightProviders = normalizedProviderIds(rightIdentity.providerIds) ?: return false
    val shared = leftProviders.keys.intersect(rightProviders.keys)
    // For example, left {tmdb: 1, imdb: x} and right {tmdb: 2} share tmdb with different values,
    // so the pair is rejected.
    if (shared.any { leftProviders[it] != rightProviders[it] }) return false
    return shared.any(AUTHORITATIVE_SERIES_PROVIDER_KEYS::contains)
}

/**
 * Keys and values are trimmed and lowercased, and pairs with an empty key or value are dropped. So
 * {"Tmdb": " 5 ", "tmdb": "5"} becomes {tmdb: 5}, while {"Tmdb": "5", "tmdb": "6"} conflicts and
 * returns null.
 */
private fun normalizedProviderIds(source: Map<String, String>?): Map<String, String>? {
    if (source == null) return null
    val result = linkedMapOf<String, String>()
    source.forEach { (rawKey, rawValue) ->
        val key = rawKey.trim().lowercase()
        val value = rawValue.trim().lowercase()
        if (key.isEmpty() || value.isEmpty()) return@forEach
        if (result.putIfAbsent(key, value) != null && result[key] != value)
            return null
    }
    // A map that is empty after cleanup counts as having no provider ids.
    return result.takeIf(Map<String, String>::isNotEmpty)
}

/**
 * Collapses rows that describe the same episode, keeping the best row for each key, then orders
 * the survivors for display.
 */
private fun deduplicatedAndSorted(candidates: List<ReconciledEpisodeRow>): List<EmbyItem> {
    val seen = mutableMapOf<String, ReconciledEpisodeRow>()
    candidates.forEach { row ->
        val item = row.item
        // Rows with a positive episode number are keyed by season and number, so the same episode
        // from a sibling series collapses into one row. Other rows are keyed by item id.
        val key = if ((item.indexNumber ?: 0) > 0) {
            "number:${item.parentIndexNumber}:${item.indexNumber}"
        } else {
            "item:${item.id.normalizedId().orEmpty()}"
        }
        val current = seen[key]
        // Lower priority values and earlier response offsets win.
        if (current == null ||
            row.physicalIdentityPriority < current.physicalIdentityPriority ||
            row.physicalIdentityPriority == current.physicalIdentityPriority &&
            row.responseOffset < current.responseOffset
        ) {
            // For example, two rows keyed "number:1:3" with priorities 2 at offset 0 and 0 at
            // offset 5 keep the offset-5 row, because its priority is lower.
            seen[key] = row
        }
    }
    // Sorts by positive episode number, with unnumbered rows last via Int.MAX_VALUE, and breaks
    // ties by response offset.
    return seen.values.sortedWith(
        compareBy<ReconciledEpisodeRow> { it.item.indexNumber?.takeIf { it > 0 } ?: Int.MAX_VALUE }
            .then(compareBy { it.responseOffset })
    ).map { it.item }
}

/**
 * Trimmed id, or null when nothing is left, so whitespace-only ids count as missing.
 */
internal fun String?.normalizedId(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Trimmed name, or null when shorter than two characters, so a one-letter name never triggers a
 * sibling search.
 */
private fun String?.normalizedName(): String? = this?.trim()?.takeIf { it.length >= 2 }

/**
 * Maps each sort option to the Emby SortBy field name.
 */
private val LibrarySort.apiValue: String
    get() = when (this) {
        LibrarySort.Name -> "SortName"
        LibrarySort.DateCreated -> "DateCreated"
        LibrarySort.Runtime -> "Runtime"
        LibrarySort.Rating -> "CommunityRating"
    }

/**
 * Name sorts ascending; date, runtime and rating sort descending, so the newest, longest or
 * best-rated items come first.
 */
private val LibrarySort.apiSortOrder: String
    get() = when (this) {
        LibrarySort.Name -> "Ascending"
        LibrarySort.DateCreated, LibrarySort.Runtime, LibrarySort.Rating -> "Descending"
    }
