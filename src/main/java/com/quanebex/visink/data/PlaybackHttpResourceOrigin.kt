/*
 * Fetches a whole, non-ranged HTTP resource such as a subtitle track in one GET and returns its
 * type, length and body stream. Unlike the range origin it uses a single header set, never retries
 * and accepts only 2xx responses.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackBackendFailureKind
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackRequestNetworkPolicy
import com.quanebex.visink.core.player.SubtitleTrack

import java.io.ByteArrayInputStream

import okhttp3.OkHttpClient

class PlaybackHttpResourceOrigin(
    private val originUrl: String,
    private val originHeaders: Map<String, String>,
    private val networkPolicy: PlaybackRequestNetworkPolicy,
    private val client: OkHttpClient,
) {
    fun open(): PlaybackHttpResourceBody {
        val response = client.execute(
            originUrl.requestBuilder(originHeaders, networkPolicy).get().build(),
        )
        response.rejectTransportStatus()
        // Statuses that rejectTransportStatus lets through, such as 3xx or 416, fail here as
        // Network errors carrying their code.
        if (response.code !in 200..299) {
            response.close()
            throw PlaybackOriginTransportException(
                kind = PlaybackBackendFailureKind.Network,
                statusCode = response.code,
            )
        }
        // A missing body becomes an empty stream.
        val input = response.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
        return PlaybackHttpResourceBody(
            contentType = response.header("Content-Type"),
            contentLength = response.header("Content-Length")?.toLongOrNull(),
            input = ResponseClosingInputStream(input, response),
        )
    }

    companion object {
        /**
         * Headers are filtered against the track URL, so session credentials are kept only when it
         * shares the session server's origin.
         */
        fun from(
            request: PlaybackRequest,
            track: SubtitleTrack,
            client: OkHttpClient,
        ): PlaybackHttpResourceOrigin = PlaybackHttpResourceOrigin(
            originUrl = track.handoffUrl(),
            originHeaders = originHeadersFor(request, track.handoffUrl()),
            networkPolicy = PlaybackRequestNetworkPolicy.from(request),
            client = client,
        )
    }
}
