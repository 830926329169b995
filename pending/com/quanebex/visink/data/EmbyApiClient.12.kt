package com.quanebex.visink.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFilter
import com.quanebex.visink.core.network.ServerUrlPolicy
import com.quanebex.visink.core.observability.AppLog
import com.quanebex.visink.core.observability.IncidentCategory
import com.quanebex.visink.core.observability.IncidentKind
import com.quanebex.visink.core.player.PlaybackDeviceCapabilitiesProvider
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class EmbyApiClient(
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = OkHttpClient(),
    private val deviceIdProvider: () -> String = { "device-android-tv" },
    private val userDataMutationTracker: EmbyUserDataMutationTracker =
        InMemoryEmbyUserDataMutationTracker(),
    private val deviceCapabilitiesProvider: PlaybackDeviceCapabilitiesProvider =
        PlaybackDeviceCapabilitiesProvider { PlaybackDeviceCapabilitiesSnapshot.defaultAndroidTv },
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {
    // Last mutation revision seen per scope; a newer revision forces the next read past the HTTP cache.
    private val observedUserDataMutationRevisions: ConcurrentHashMap<EmbyUserDataMutationScope, Long> =
        ConcurrentHashMap()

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

    internal fun parseItems(response: String): List<EmbyItem> {
        val element = JsonParser.parseString(response)
        return when {
            element.isJsonArray -> gson.fromJson(element, Array<EmbyItem>::class.java).toList()
            element.isJsonObject && element.asJsonObject.has("Items") ->
                gson.fromJson(element.asJsonObject.get("Items"), Array<EmbyItem>::class.java).toList()
            else -> emptyList()
        }
    }

    private fun parseItemPage(response: String): ItemListResponse {
        val element = JsonParser.parseString(response)
        return when {
            element.isJsonArray -> ItemListResponse(gson.fromJson(element, Array<EmbyItem>::class.java).toList())
            element.isJsonObject && element.asJsonObject.has("Items") ->
                gson.fromJson(element, ItemListResponse::class.java) ?: throw IOException("Emby item page is empty.")
            else -> throw IOException("Emby item page is malformed.")
        }
    }

    internal fun authorizedRequest(
        session: EmbySession,
        path: String,
        query: Map<String, String> = emptyMap(),
    ): Request = authorizedRequestBuilder(session, path, query).get().build()

    internal fun authorizedRequestBuilder(
        session: EmbySession,
        path: String,
        query: Map<String, String> = emptyMap(),
    ): Request.Builder = Request.Builder()
        .url(url(session.serverUrl, path, query))
        .addHeader("X-Emby-Token", session.accessToken)
        .addHeader("X-Emby-Authorization", buildAuthHeader(session))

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
        val scope = EmbyUserDataMutationScope.from(session)
        val mutationRevision = userDataMutationTracker.currentRevision(session)
        val observedRevision = observedUserDataMutationRevisions[scope] ?: 0L
        val freshRequest = request.withFreshPolicy(fresh = mutationRevision > observedRevision)
        val response = execute(freshRequest)
        observedUserDataMutationRevisions[scope] = mutationRevision
        return response
    }

    internal fun invalidateUserDataReads(session: EmbySession) {
        userDataMutationTracker.markMutation(session)
        try {
            client.cache?.evictAll()
        } catch (e: IOException) {
            AppLog.warning(
                tag = "EmbyApiClient",
                message = "Unable to clear HTTP response cache after user-data write.",
                safeData = mapOf("operation" to "user_data_cache_invalidation"),
                kind = IncidentKind.Persistence,
                category = IncidentCategory.Persistence,
            )
        }
    }

    private suspend fun execute(
        request: Request,
        mapUnauthorizedToSessionExpired: Boolean = true,
        httpClient: OkHttpClient = client,
    ): String = suspendCancellableCoroutine { continuation ->
        val call = httpClient.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        try {
            val body =
                call.execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        AppLog.warning(
                            tag = "EmbyApiClient",
                            message = "Emby request failed with HTTP ${response.code}",
                            safeData =
                                mapOf(
                                    "serverUrl" to request.url.host,
                                    "method" to request.method,
                                    "path" to request.url.encodedPath,
                                    "statusCode" to response.code,
                                ),
                            kind =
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
                        if (mapUnauthorizedToSessionExpired && (response.code == 401 || response.code == 403)) {
                            throw SessionExpiredException("")
                        }
                        throw EmbyHttpException(response.code, responseBody.ifBlank { "HTTP ${response.code}" }.take(240))
                    }
                    responseBody
                }
            if (continuation.isActive) {
                continuation.resume(body)
            }
        } catch (error: Throwable) {
            if (continuation.isActive) {
                continuation.resumeWithException(error)
            }
        }
    }

    internal fun List<EmbyItem>.toValidContentCards(serverUrl: String): List<ContentCard> = mapNotNull { item ->
        item.toCard(serverUrl).takeIf { it.id.isNotBlank() }
    }

    private fun buildAuthHeader(session: EmbySession? = null): String =
        EmbyRequestHeaders.authorization(
            session = session,
            deviceId = deviceIdProvider(),
        )

    internal fun androidTvDeviceProfile(
        maxStreamingBitrate: Long?,
        requiresVideoEncoding: Boolean,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference,
        minTranscodeAudioChannels: Int = 2,
    ): Map<String, Any> = EmbyAndroidTvDeviceProfile.build(
        maxStreamingBitrate = maxStreamingBitrate,
        requiresVideoEncoding = requiresVideoEncoding,
        subtitleDeliveryPreference = subtitleDeliveryPreference,
        snapshot = deviceCapabilitiesProvider.snapshot(),
        minTranscodeAudioChannels = minTranscodeAudioChannels,
    )

    private fun url(
        serverUrl: String,
        path: String,
        query: Map<String, String> = emptyMap(),
    ): HttpUrl {
        val builder = serverUrl.trimEnd('/') + "/" + path.trimStart('/')
        return builder.toHttpUrl().newBuilder().apply {
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
    }

    companion object {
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
            when (settings.filter) {
                LibraryFilter.All -> Unit
                LibraryFilter.Played -> put("IsPlayed", "true")
                LibraryFilter.Unplayed -> put("IsUnplayed", "true")
                LibraryFilter.Favorite -> put("IsFavorite", "true")
            }
        }

        fun normalizeServerUrl(rawValue: String): String {
            return ServerUrlPolicy.normalize(
                rawValue = rawValue,
                allowCleartextMedia = true,
            ) ?: throw IllegalArgumentException("Invalid Emby server URL")
        }

        fun serverUrlCandidates(rawValues: List<String>): List<String> {
            val candidates = buildList {
                rawValues.filter { it.isNotBlank() }.forEach { raw ->
                    val normalized = normalizeServerUrl(raw)
                    add(normalized)
                    if (!normalized.endsWith("/emby", ignoreCase = true)) {
                        add("$normalized/emby")
                    }
                }
            }
            return candidates.distinct()
        }
    }
}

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
