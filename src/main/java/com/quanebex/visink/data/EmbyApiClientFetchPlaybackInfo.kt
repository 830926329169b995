/*
 * Requests playback info for one item by posting a device profile and stream options, then parses
 * the reply into a PlaybackInfoResponse. Flags are first derived from the subtitle preference and
 * the force options. The same values then feed both the JSON payload and the query map. Choosing
 * server burn-in acts like a forced transcode with forced video encoding, and it also adds an
 * Encode subtitle method.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import okhttp3.RequestBody.Companion.toRequestBody

// Posts the playback-info request with the same options both in the JSON body and in the query.
internal suspend fun EmbyApiClient.playbackInfoWithFallback(
        itemId: String,
        session: EmbySession,
        mediaSourceId: String? = null,
        audioStreamIndex: Int? = null,
        subtitleStreamIndex: Int? = null,
        startTimeTicks: Long? = null,
        forceTranscoding: Boolean = false,
        maxStreamingBitrate: Long? = null,
        forceVideoEncoding: Boolean = false,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference =
            PlaybackSubtitleDeliveryPreference.Automatic,
    ): PlaybackInfoResponse {
        val requiresServerSideSubtitleBurnIn =
            subtitleDeliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn
        // Burn-in implies transcoding. For example, Automatic with forceTranscoding false leaves
        // direct play and direct stream on, while ServerBurnIn turns both off.
        val transcodeFallbackRequested = forceTranscoding || requiresServerSideSubtitleBurnIn
        // Video copy is disallowed whenever video encoding is forced or subtitles must be burned
        // in, since a copied video stream cannot carry burned-in subtitles.
        val videoEncodingRequested = forceVideoEncoding || requiresServerSideSubtitleBurnIn
        val payload = mutableMapOf<String, Any?>(
            "DeviceProfile" to androidTvDeviceProfile(
                maxStreamingBitrate,
                videoEncodingRequested,
                subtitleDeliveryPreference,
                if (forceTranscoding) 8 else 2,
            ),
            "UserId" to session.userId,
            "EnableDirectPlay" to !transcodeFallbackRequested,
            "EnableDirectStream" to !transcodeFallbackRequested,
            "EnableTranscoding" to true,
            "AllowVideoStreamCopy" to !videoEncodingRequested,
            "AllowAudioStreamCopy" to (!requiresServerSideSubtitleBurnIn && !forceTranscoding),
            "AutoOpenLiveStream" to false,
        )
        maxStreamingBitrate?.let { payload["MaxStreamingBitrate"] = it }
        mediaSourceId?.let { payload["MediaSourceId"] = it }
        // Negative indexes such as -1 are treated like null, so the key is left out.
        if (audioStreamIndex != null && audioStreamIndex >= 0) payload["AudioStreamIndex"] = audioStreamIndex
        if (subtitleStreamIndex != null && subtitleStreamIndex >= 0) payload["SubtitleStreamIndex"] = subtitleStreamIndex
        if (startTimeTicks != null) payload["StartTimeTicks"] = startTimeTicks
        if (requiresServerSideSubtitleBurnIn) payload["SubtitleMethod"] = "Encode"

        val responseBody = execute(
            authorizedRequestBuilder(
                session,
                "Items/$itemId/PlaybackInfo",
                buildMap {
                    // The query repeats the body's options as strings. It leaves out DeviceProfile
                    // and SubtitleMethod, which are sent only in the JSON body.
                    put("UserId", session.userId)
                    put("EnableDirectPlay", (!transcodeFallbackRequested).toString())
                    put("EnableDirectStream", (!transcodeFallbackRequested).toString())
                    put("EnableTranscoding", "true")
                    put("AllowVideoStreamCopy", (!videoEncodingRequested).toString())
                    put("AllowAudioStreamCopy", (!requiresServerSideSubtitleBurnIn && !forceTranscoding).toString())
                    put("AutoOpenLiveStream", "false")
                    maxStreamingBitrate?.let { put("MaxStreamingBitrate", it.toString()) }
                    mediaSourceId?.let { put("MediaSourceId", it) }
                    if (audioStreamIndex != null && audioStreamIndex >= 0) {
                        put("AudioStreamIndex", audioStreamIndex.toString())
                    }
                    if (subtitleStreamIndex != null && subtitleStreamIndex >= 0) {
                        put("SubtitleStreamIndex", subtitleStreamIndex.toString())
                    }
                    if (startTimeTicks != null) {
                        put("StartTimeTicks", startTimeTicks.toString())
                    }
                }
            )
                .post(gson.toJson(payload).toRequestBody(EmbyApiClient.JSON_MEDIA_TYPE))
                .build(),
        )
        // The response body is parsed as it comes back, and no field is checked here.
        return gson.fromJson(responseBody, PlaybackInfoResponse::class.java)
    }
