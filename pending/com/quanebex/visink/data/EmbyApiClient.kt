package com.quanebex.visink.data

import com.google.gson.Gson
import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.network.SharedHttpClient
import com.quanebex.visink.core.player.PlaybackDeviceCapabilitiesProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class EmbyApiClient(
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = SharedHttpClient.client,
    private val deviceIdProvider: () -> String = { "visink-android-tv" },
    private val userDataMutationTracker: EmbyUserDataMutationTracker =
        ProcessEmbyUserDataMutationTracker,
    private val deviceCapabilitiesProvider: PlaybackDeviceCapabilitiesProvider =
        PlaybackDeviceCapabilitiesProvider.Baseline,
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {
    private val observedUserDataMutationRevisions = ConcurrentHashMap<EmbyUserDataMutationScope, Long>()

    // Built lazily from the shared client with an 8-second limit on connect, read, write and the
    // whole call. Login therefore fails within about 8 seconds instead of waiting on the shared
    // client's timeouts.
    private val interactiveClient by lazy {
        client.newBuilder()
            .connectTimeout(INTERACTIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(INTERACTIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(INTERACTIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(INTERACTIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    suspend fun fetchPublicServerName(rawServerUrl: String): String = withContext(Dispatchers.IO) {
        fetchPublicServerNameInner(
            rawServerUrl = rawServerUrl,
            log = this@EmbyApiClient,
        )
    }

    suspend fun probePublicServer(rawServerUrl: String): Int = withContext(Dispatchers.IO) {
        probePublicServerInner(
            rawServerUrl = rawServerUrl,
            log = this@EmbyApiClient,
        )
    }

    suspend fun validateSession(session: EmbySession) {
        withContext(Dispatchers.IO) {
            // FORCE_NETWORK keeps a cached response from passing for a live session. The call
            // succeeds only if no exception is thrown.
            execute(
                request = authorizedRequest(session, "Users/${session.userId}").newBuilder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build(),
            )
        }
    }

    /** 读取当前登录用户的权限策略。 */
    suspend fun fetchCurrentUserPolicy(session: EmbySession): EmbyUserPolicy? = withContext(Dispatchers.IO) {
        val responseBody = execute(
            request = authorizedRequest(session, "Users/${session.userId}").newBuilder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build(),
        )
        // Returns null when the body parses to null or has no policy.
        gson.fromJson(responseBody, EmbyUser::class.java)?.policy
    }

    suspend fun authenticate(
        rawServerUrls: List<String>,
        username: String,
        password: String,
    ): EmbySession = withContext(Dispatchers.IO) {
        val (serverUrl, systemInfo) = resolveServer(rawServerUrls)
        // Only the username is trimmed. The password is sent exactly as entered.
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
        // A 401 on login is reported as a wrong username or password, not an expired session. Any
        // other HTTP error is rethrown unchanged.
        val responseBody = try {
            execute(request, mapUnauthorizedToSessionExpired = false, httpClient = interactiveClient)
        } catch (error: EmbyHttpException) {
            if (error.statusCode == 401) {
                throw SessionExpiredException(message = "用户名或密码不正确。")
            }
            throw error
        }
        // A null result and any RuntimeException thrown while parsing both end as
        // InvalidAuthenticationResponseException, so callers see one error for any unusable body.
        val response = try {
            gson.fromJson(responseBody, AuthenticationResponse::class.java)
                ?: throw InvalidAuthenticationResponseException()
        } catch (_: RuntimeException) {
            throw InvalidAuthenticationResponseException()
        }
        // Both values are trimmed before the check, so whitespace-only ids or tokens are rejected.
        // A session needs both.
        val userId = response.user?.id?.trim().orEmpty()
        val accessToken = response.accessToken?.trim().orEmpty()
        if (userId.isBlank() || accessToken.isBlank()) {
            throw InvalidAuthenticationResponseException()
        }
        // The display name falls back to the trimmed input when the server sends none. serverId
        // and serverName may be empty strings.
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
        val response = getLibraryItems(
            session = session,
            parentId = parentId,
            startIndex = startIndex,
            limit = limit,
            settings = settings,
            includeItemTypes = includeItemTypes,
        )
        val items = response.items.orEmpty()
        // Without TotalRecordCount, the page's raw item count is used, counted before invalid
        // cards are dropped. For example, 20 items with 2 invalid show 18 cards but a total of 20.
        ContentItemsPage(
            items = items.toValidContentCards(session.serverUrl),
            serverStartIndex = startIndex,
            totalRecordCount = response.totalRecordCount ?: items.size,
        )
    }

    companion object {
        const val DEFAULT_SERVER_NAME = "Emby"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val EMPTY_REQUEST_BODY = ByteArray(0).toRequestBody(null)
        private const val INTERACTIVE_TIMEOUT_SECONDS = 8L
        private const val EPISODE_PAGE_SIZE = 120
        private const val MAX_EPISODES_PER_SEASON = 600
        private const val MAX_SERIES_IDENTITY_CANDIDATES = 32
        private const val MAX_SIBLING_SERIES_EPISODE_FETCHES = 4
        private const val SERIES_IDENTITY_FALLBACK_CONCURRENCY = 4
        private const val DETAIL_EPISODE_FIELDS = "MediaSources,MediaStreams,Overview,UserData," +
            "ProductionYear,PremiereDate,PrimaryImageAspectRatio,ImageTags,BackdropImageTags," +
            "SeriesId,ParentId,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag"
    }
}
