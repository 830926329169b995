/*
 * Fetches one byte range of a playback stream over HTTP and turns the response into a range body
 * carrying status, parsed range, lengths and a representation identity. The URL, both header sets
 * and the network policy are fixed at construction, so each open call varies only the range and
 * the If-Range validator. When compatibility headers exist, the identity policy decides per URL
 * whether to send them directly or to try native headers first. Each 2xx result is recorded back
 * into that policy, so later opens pick the same header set.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackByteRange
import com.quanebex.visink.core.player.PlaybackOriginRangeBody
import com.quanebex.visink.core.player.PlaybackOriginRangeResponse
import com.quanebex.visink.core.player.PlaybackRangeOrigin
import com.quanebex.visink.core.player.PlaybackRepresentationIdentity
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackRequestNetworkPolicy
import com.quanebex.visink.core.player.PlaybackStreamIdentityPolicy

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection

import okhttp3.OkHttpClient
import okhttp3.Response

class PlaybackHttpRangeOrigin(
    request: PlaybackRequest,
    private val resourceKey: String,
    private val sessionIdentity: String,
    private val client: OkHttpClient,
    private val identityPolicy: PlaybackStreamIdentityPolicy = PlaybackStreamIdentityPolicy.process,
) : PlaybackRangeOrigin {
    private val originUrl = request.handoffStreamUrl()
    private val originHeaders = originHeadersFor(request, originUrl)
    /**
     * Empty when the stream is cross-origin or the locator supplies none, and an empty map turns
     * off every compatibility path in open.
     */
    private val officialHeaders = officialCompatibilityHeadersFor(request, originUrl)
    private val networkPolicy = PlaybackRequestNetworkPolicy.from(request)

    override fun open(range: PlaybackByteRange, ifRange: String?): PlaybackOriginRangeBody {
        val response = if (officialHeaders.isEmpty()) {
            executeRange(originHeaders, range, ifRange)
        } else if (identityPolicy.decisionFor(originUrl) == PlaybackStreamIdentityPolicy.Decision.UseOfficialCompatibility) {
            executeRange(officialHeaders, range, ifRange).also { candidate ->
                if (candidate.code in 200..299) {
                    identityPolicy.recordOfficialCompatibilitySuccess(originUrl)
                }
            }
        } else {
            val primary = executeRange(originHeaders, range, ifRange)
            // A 403 with the native headers retries once with the official-compatibility headers.
            if (
                primary.code == HttpURLConnection.HTTP_FORBIDDEN &&
                    identityPolicy.decisionFor(originUrl) != PlaybackStreamIdentityPolicy.Decision.UseNative
            ) {
                // The rejected response is closed before the second request so its connection is
                // released.
                primary.close()
                executeRange(officialHeaders, range, ifRange).also { fallback ->
                    if (fallback.code in 200..299) {
                        identityPolicy.recordOfficialCompatibilitySuccess(originUrl)
                    }
                }
            } else {
                // A 403 under UseNative also lands here; it is returned unchanged, and
                // rejectTransportStatus then turns it into an Authentication failure.
                if (primary.code in 200..299) identityPolicy.recordNativeSuccess(originUrl)
                primary
            }
        }
        // Throws for 401/403, 408/504 and every other 4xx/5xx except 416; a 416 continues so its
        // Content-Range total can still be read.
        response.rejectTransportStatus()
        val content = response.header("Content-Range").parseContentRange()
        val status = response.code
        val headerLength = response.header("Content-Length")?.toLongOrNull()
        // With 200 the Content-Length is the whole resource size; with 206 or 416 the total comes
        // from Content-Range, so 'bytes 0-99/5000' gives 5000; any other status leaves the total
        // unknown.
        val knownTotal = when (status) {
            HttpURLConnection.HTTP_OK -> headerLength
            HttpURLConnection.HTTP_PARTIAL,
            416,
            -> content?.totalLength
            else -> null
        }
        val identity = PlaybackRepresentationIdentity(
            resourceKey = resourceKey,
            totalLength = knownTotal,
            etag = response.header("ETag"),
            lastModifiedEpochMs = response.header("Last-Modified").parseHttpDate(),
            responseDateEpochMs = response.header("Date").parseHttpDate(),
            sessionIdentity = sessionIdentity,
            lastModifiedHttpDate = response.header("Last-Modified"),
        )
        // A missing body becomes an empty stream, so the returned body always has an input.
        val input = response.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
        return PlaybackOriginRangeBody(
            response = PlaybackOriginRangeResponse(
                statusCode = status,
                range = content?.range,
                totalLength = knownTotal,
                bodyLength = headerLength,
                identity = identity,
            ),
            input = ResponseClosingInputStream(input, response),
        )
    }

    private fun executeRange(
        headers: Map<String, String>,
        range: PlaybackByteRange,
        ifRange: String?,
    ): Response {
        val builder = originUrl.requestBuilder(headers, networkPolicy)
            .header("Range", "bytes=${range.startInclusive}-${range.endExclusive - 1}")
        ifRange?.let { builder.header("If-Range", it) }
        return client.execute(builder.get().build())
    }
}
