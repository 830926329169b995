package com.quanebex.visink.data

import com.google.gson.Gson
import com.quanebex.visink.core.player.PlaybackEnhancements
import com.quanebex.visink.core.player.PlaybackReportKind
import com.quanebex.visink.core.player.PlaybackReportPayload
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Every network call below switches to Dispatchers.IO itself, so callers may invoke these suspend
 * functions from the main thread.
 */
class EmbyApiClient(
    private val client: OkHttpClient = OkHttpClient(),
    private val gson: Gson = Gson()
) : EmbyMineGateway,
    EmbyHomeGateway,
    EmbySearchGateway,
    EmbyLibraryGateway,
    EmbyDetailGateway {

    override suspend fun fetchHomeLatestItems(
        session: EmbySession,
        query: Map<String, String>
    ): List<EmbyItem> = withContext(Dispatchers.IO) {
        parseItems(executeUserDataRead(session, authorizedRequest(session, "Users/${session.userId}/Items/Latest", query)))
    }

    override suspend fun fetchHomeRecommendations(
        session: EmbySession,
        query: Map<String, String>
    ): List<EmbyRecommendationGroup> = withContext(Dispatchers.IO) {
        executeUserDataRead(session, authorizedRequest(session, "Users/${session.userId}/Items/Recommendations", query)).let {
            // The endpoint's body is parsed as a JSON array of groups, not a wrapper object.
            gson.fromJson(it, Array<EmbyRecommendationGroup>::class.java).toList()
        }
    }

    /**
     * The user id comes from the session, not the caller, so the item is read in that user's
     * context.
     */
    override suspend fun fetchHomeItem(session: EmbySession, itemId: String, fields: String): EmbyItemDetail =
        withContext(Dispatchers.IO) {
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

    /**
     * setFavorite already switches to Dispatchers.IO, so no extra context switch is needed here.
     */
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
        playbackInfoWithFallback(
            session = session,
            itemId = itemId,
            audioStreamIndex = audioStreamIndex,
            subtitleStreamIndex = subtitleStreamIndex,
            preferredMediaSourceId = mediaSourceId,
            maxStreamingBitrate = maxStreamingBitrate,
            subtitleDeliveryPreference = subtitleDeliveryPreference,
            startTimeTicks = startTimeTicks,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding
        )
    }

    suspend fun fetchPlaybackEnhancements(session: EmbySession, itemId: String): PlaybackEnhancements =
        withContext(Dispatchers.IO) {
            // Enhancements are derived from the full item detail, so each call costs one detail
            // request.
            getItemDetail(session, itemId).toPlaybackEnhancements()
        }

    override suspend fun setFavorite(session: EmbySession, itemId: String, isFavorite: Boolean) {
        withContext(Dispatchers.IO) {
            // Writes go through the mutation path, while reads above use executeUserDataRead.
            executeUserDataMutation(
                session,
                favoriteUpdate(isFavorite, session, itemId)
            )
        }
    }

    override suspend fun setPlayed(session: EmbySession, itemId: String, isPlayed: Boolean) {
        withContext(Dispatchers.IO) {
            executeUserDataMutation(
                session,
                playedUpdate(isPlayed, session, itemId)
            )
        }
    }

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
}
