/*
 * Shared HTTP helpers for the playback origins: parsing Content-Range and HTTP dates, building
 * requests from caller headers, and executing calls with IO errors mapped to failure kinds. They
 * also reject error statuses and choose which headers may go to a stream URL. Header choice
 * compares the session's server URL with the stream URL. Credentials and compatibility headers are
 * sent only when both share an origin.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackBackendFailureKind
import com.quanebex.visink.core.player.PlaybackByteRange
import com.quanebex.visink.core.player.PlaybackCredentialPolicy
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackRequestNetworkPolicy

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Matches 'bytes start-end/total', where total may be '*' when the length is unknown.
 */
private val CONTENT_RANGE = Regex(
    pattern = "bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)",
    option = RegexOption.IGNORE_CASE,
)

private val UNSATISFIED_CONTENT_RANGE = Regex(
    pattern = "bytes\\s+\\*/(\\d+)",
    option = RegexOption.IGNORE_CASE,
)

// Headers stripped when the stream lives on a different origin than the session's server.
private val SENSITIVE_HEADER_NAMES = setOf(
    "authorization",
    "cookie",
    "x-emby-token",
    "x-mediabrowser-token",
)

internal fun String?.parseContentRange(): ParsedContentRange? {
    val value = this?.trim() ?: return null
    UNSATISFIED_CONTENT_RANGE.matchEntire(value)?.let { unsatisfied ->
        return ParsedContentRange(
            range = null,
            totalLength = unsatisfied.groupValues[1].toLongOrNull(),
        )
    }
    val match = CONTENT_RANGE.matchEntire(value) ?: return null
    val start = match.groupValues[1].toLongOrNull() ?: return null
    val endInclusive = match.groupValues[2].toLongOrNull() ?: return null
    // Rejects reversed ranges and an end of Long.MAX_VALUE, because converting to an exclusive end
    // adds one and would overflow.
    if (endInclusive < start || endInclusive == Long.MAX_VALUE) return null
    val total = match.groupValues[3].takeUnless { it == "*" }?.toLongOrNull()
    return ParsedContentRange(
        range = PlaybackByteRange(start, endInclusive + 1L),
        totalLength = total,
    )
}

internal fun String.requestBuilder(
    headers: Map<String, String>,
    networkPolicy: PlaybackRequestNetworkPolicy,
): Request.Builder {
    // Caller-supplied Range, If-Range, Host and Content-Length are dropped case-insensitively, so
    // a stale validator is never sent when the caller passes no If-Range, and range headers come
    // only from the code building on this request.
    val builder = Request.Builder()
        .url(networkPolicy.authorize(this))
        .headers(
            Headers.headersOf(
                *headers
                    .filterNot { (name, _) ->
                        name.equals("Range", ignoreCase = true) ||
                            name.equals("If-Range", ignoreCase = true) ||
                            name.equals("Host", ignoreCase = true) ||
                            name.equals("Content-Length", ignoreCase = true)
                    }
                    .flatMap { (name, value) -> listOf(name, value) }
                    .toTypedArray(),
            ),
        )
    return builder
}

/**
 * SocketTimeoutException is itself an IOException, so its catch must come first to be reported as
 * Timeout rather than Network.
 */
internal fun OkHttpClient.execute(request: Request): Response = try {
    newCall(request).execute()
} catch (cause: SocketTimeoutException) {
    throw PlaybackOriginTransportException(PlaybackBackendFailureKind.Timeout, cause = cause)
} catch (cause: IOException) {
    throw PlaybackOriginTransportException(PlaybackBackendFailureKind.Network, cause = cause)
}

internal fun Response.rejectTransportStatus() {
    // 416 falls outside every branch, as do all codes below 400, so such responses are returned to
    // the caller still open.
    val kind = when (code) {
        HttpURLConnection.HTTP_UNAUTHORIZED,
        HttpURLConnection.HTTP_FORBIDDEN,
        -> PlaybackBackendFailureKind.Authentication
        HttpURLConnection.HTTP_CLIENT_TIMEOUT,
        504,
        -> PlaybackBackendFailureKind.Timeout
        in 400..415,
        in 417..503,
        in 505..599,
        -> PlaybackBackendFailureKind.Network
        else -> null
    } ?: return
    // The code is read before close, and the response is closed to release its connection before
    // throwing.
    val statusCode = code
    close()
    throw PlaybackOriginTransportException(kind, statusCode = statusCode)
}

internal fun String?.parseHttpDate(): Long? {
    val value = this?.takeIf { it.isNotBlank() } ?: return null
    // Parses the fixed-format GMT date strictly, and any parse failure yields null; a new
    // formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
    return runCatching {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("GMT")
        }.parse(value)?.time
    }.getOrNull()
}

internal fun originHeadersFor(request: PlaybackRequest, candidateUrl: String): Map<String, String> {
    // A request without a session server URL is treated as same-origin and keeps every header.
    val originServerUrl = request.launchContext?.sessionRef?.serverUrl
    return if (
        originServerUrl == null ||
        PlaybackCredentialPolicy.isSameOrigin(originServerUrl, candidateUrl)
    ) {
        request.headers.toMap()
    } else {
        // Names are compared in lowercase, so 'Authorization' or 'X-Emby-Token' in any casing is
        // removed.
        request.headers.filterKeys { it.lowercase(Locale.US) !in SENSITIVE_HEADER_NAMES }
    }
}

internal fun officialCompatibilityHeadersFor(
    request: PlaybackRequest,
    candidateUrl: String,
): Map<String, String> {
    val originServerUrl = request.launchContext?.sessionRef?.serverUrl
    // Cross-origin streams get no compatibility headers at all, which also disables the 403 retry
    // in the range origin.
    if (
        originServerUrl != null &&
        !PlaybackCredentialPolicy.isSameOrigin(originServerUrl, candidateUrl)
    ) {
        return emptyMap()
    }
    // A null stream locator yields an empty map.
    return request.streamLocator?.officialCompatibilityHeaders().orEmpty()
}
