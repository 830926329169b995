/*
 * Fetches skip segments for one Emby item over HTTP on the IO dispatcher. fetch trims the id,
 * tries the MediaSegments endpoint first, and calls the IntroTimestamps endpoint only when that
 * attempt fails or yields no usable segments. Both paths share fetchBody, which builds an
 * authenticated GET and turns non-2xx responses and IO errors into null. JSON parse errors also
 * become null, so callers get an empty list instead of an exception.
 */
package com.quanebex.visink.data

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetch Emby intro/outro segments with a primary `MediaSegments` request and a
 * fallback to the `Episode/{id}/IntroTimestamps` endpoint.
 */
class EmbyMediaSegmentsProvider(
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = defaultClient(),
    private val deviceIdProvider: () -> String = { "visink-android-tv" },
) {
    suspend fun fetch(
        session: EmbySession,
        itemId: String,
    ): List<PlaybackMediaSegment> = withContext(Dispatchers.IO) {
        val cleanItemId = itemId.trim()
        // A blank or whitespace-only id returns an empty list without making a network call.
        if (cleanItemId.isEmpty()) return@withContext emptyList()

        // An empty primary list is treated like a failure, so the fallback still runs; for
        // example, a response whose segments all have end <= start falls through to
        // IntroTimestamps.
        fetchPrimary(session, cleanItemId)
            ?.takeIf { it.isNotEmpty() }
            ?.let { return@withContext it }

        fetchFallback(session, cleanItemId).orEmpty()
    }

    private fun fetchPrimary(
        session: EmbySession,
        itemId: String,
    ): List<PlaybackMediaSegment>? {
        val raw = fetchBody(session, "MediaSegments/$itemId") ?: return null
        return try {
            val dto = gson.fromJson(raw, EmbyMediaSegmentsResponseDto::class.java)
            // Segments with missing ticks or non-positive length are dropped one by one instead of
            // discarding the whole response.
            dto?.items.orEmpty().mapNotNull(::mapPrimarySegment)
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun fetchFallback(
        session: EmbySession,
        itemId: String,
    ): List<PlaybackMediaSegment>? {
        val raw = fetchBody(session, "Episode/$itemId/IntroTimestamps") ?: return null
        return try {
            // A null DTO, as Gson returns for the empty body fetchBody yields when there is no
            // body, gives an empty list instead of null.
            val dto = gson.fromJson(raw, EmbyEpisodeIntroTimestampsDto::class.java) ?: return emptyList()
            listOfNotNull(dto.toIntroSegment())
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun fetchBody(
        session: EmbySession,
        path: String,
    ): String? {
        val url = session.endpointUrl(path)
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("X-Emby-Token", session.accessToken)
            .addHeader("X-Emby-Authorization", session.authorizationHeader())
            .get()
            .build()

        return try {
            // `use` closes the response and its body on every path, including the non-2xx branch.
            client.newCall(request).execute().use { response ->
                when {
                    // Any non-2xx status becomes null, so the caller can move on to the other
                    // endpoint.
                    !response.isSuccessful -> null
                    else -> response.body?.string().orEmpty()
                }
            }
        } catch (_: IOException) {
            null
        }
    }

    private fun EmbySession.endpointUrl(path: String): HttpUrl =
        "${serverUrl.trimEnd(*charArrayOf())}/${path.trimStart(*charArrayOf())}".toHttpUrl()

    private fun EmbySession.authorizationHeader(): String =
        "Emby " + listOf(
            "",
            "Device=\"Android TV\"",
            "DeviceId=\"${deviceIdProvider()}\"",
            "Version=\"0.1.0\"",
            "UserId=\"$userId\"",
            "Token=\"$accessToken\"",
        ).joinToString(", ")

    private companion object {
        // The call timeout limits the whole call, from connecting through reading the body.
        const val REQUEST_TIMEOUT_SECONDS = 6L

        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .callTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
    }
}
