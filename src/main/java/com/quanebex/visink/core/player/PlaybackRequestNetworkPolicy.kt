/*
 * Decides which provider credentials playback URLs and headers may carry. The factory records the
 * session server URL and the handoff playlist URL. When the playlist shares the server's origin,
 * it also records the sensitive query parameters found on the playlist. authorize resolves each
 * candidate URL. It then re-adds missing credentials for same-origin targets, or strips matching
 * secrets from foreign ones. isProviderOrigin and scopeHeaders use that result to drop sensitive
 * headers from off-origin requests.
 */
package com.quanebex.visink.core.player

import java.io.UnsupportedEncodingException
import java.net.URI
import java.util.Locale

/**
 * The constructor is private, so instances come only from from(request), and their state never
 * changes after that.
 */
class PlaybackRequestNetworkPolicy private constructor(
    private val serverUrl: String?,
    private val playlistUrl: String?,
    private val queryCredentials: Map<String, String>
) {
    @Throws(UnsupportedEncodingException::class)
    fun authorize(candidateUrl: String): String {
        // Without a server URL there is no origin to protect, so the candidate is returned exactly
        // as given.
        val origin = serverUrl ?: return candidateUrl
        // A candidate that cannot be parsed is treated as relative and resolved against the
        // playlist URL, or the server URL when there is no playlist.
        val absolute = runCatching { URI(candidateUrl).isAbsolute }.getOrDefault(false)
        val resolvedUrl = when {
            absolute -> candidateUrl
            else -> PlaybackCredentialPolicy.resolveAgainstBase(playlistUrl ?: origin, candidateUrl)
        }
        // Provider credentials must not leak to other origins.
        if (!PlaybackCredentialPolicy.isSameOrigin(origin, resolvedUrl)) {
            // Each stored secret value is removed from the URL in turn; with no stored
            // credentials, the fold returns the URL unchanged.
            return queryCredentials.values.fold(resolvedUrl) { url, secret ->
                PlaybackCredentialPolicy.removeMatchingProviderCredential(url, secret)
            }
        }
        if (queryCredentials.isEmpty()) return resolvedUrl
        val uri = runCatching { URI(resolvedUrl) }.getOrNull() ?: return resolvedUrl
        // Existing names are decoded and lowercased, so an existing "Token" parameter stops a
        // credential named "token" from being added again.
        val existingNames = uri.rawQuery
            ?.split('&')
            ?.filter(String::isNotBlank)
            ?.map { PlaybackCredentialPolicy.decode(it.substringBefore('=')) }
            ?.map { it.lowercase(Locale.US) }
            ?.toSet()
            .orEmpty()
        val missing = queryCredentials.filterKeys { it.lowercase(Locale.US) !in existingNames }
        if (missing.isEmpty()) return resolvedUrl
        // The existing query stays first and only missing pairs are encoded and added: query "a=1"
        // plus a missing key=v gives "a=1&key=v".
        val appendedQuery = listOfNotNull(
            uri.rawQuery?.takeIf(String::isNotBlank),
            missing.entries.joinToString("&") { (name, value) ->
                "${PlaybackCredentialPolicy.encode(name)}=${PlaybackCredentialPolicy.encode(value)}"
            }
        ).joinToString("&")
        return PlaybackCredentialPolicy.withRawQuery(uri, appendedQuery)
    }

    @Throws(UnsupportedEncodingException::class)
    fun isProviderOrigin(candidateUrl: String): Boolean {
        val origin = serverUrl ?: return false
        // The check uses the authorized, resolved URL, so a relative candidate counts as provider
        // origin whenever its base URL does.
        return PlaybackCredentialPolicy.isSameOrigin(origin, authorize(candidateUrl))
    }

    @Throws(UnsupportedEncodingException::class)
    fun scopeHeaders(candidateUrl: String, headers: Map<String, String>): Map<String, String> {
        // Provider-origin requests keep every header; for other origins, names in the sensitive
        // set are removed, compared in lowercase.
        if (isProviderOrigin(candidateUrl)) return headers
        return headers.filterKeys { key ->
            key.lowercase(Locale.US) !in PlaybackCredentialPolicy.SENSITIVE_HEADER_NAMES
        }
    }

    companion object {
        fun from(request: PlaybackRequest): PlaybackRequestNetworkPolicy {
            val serverUrl = request.launchContext?.sessionRef?.serverUrl
            val playlistUrl = request.handoffStreamUrl()
            // Credentials are captured only when the playlist shares the server's origin.
            val credentials = if (
                serverUrl != null &&
                PlaybackCredentialPolicy.isSameOrigin(serverUrl, playlistUrl)
            ) {
                queryCredentials(playlistUrl)
            } else {
                emptyMap()
            }
            return PlaybackRequestNetworkPolicy(
                serverUrl = serverUrl,
                playlistUrl = playlistUrl,
                queryCredentials = credentials
            )
        }

        private fun queryCredentials(url: String): Map<String, String> {
            val uri = runCatching { URI(url) }.getOrNull() ?: return emptyMap()
            // Only sensitive names with non-blank values are kept, and when a name repeats,
            // associate keeps the last pair.
            return uri.rawQuery
                ?.split('&')
                ?.filter(String::isNotBlank)
                ?.mapNotNull { pair ->
                    val pieces = pair.split('=', limit = 2)
                    // A pair whose name fails to decode is dropped, and a value that fails to
                    // decode becomes null and is filtered out later.
                    val name = runCatching {
                        PlaybackCredentialPolicy.decode(pieces[0])
                    }.getOrNull() ?: return@mapNotNull null
                    val value = pieces.getOrNull(1)?.let {
                        runCatching { PlaybackCredentialPolicy.decode(it) }.getOrNull()
                    }
                    name to value
                }
                ?.filter { (name, value) ->
                    name.lowercase(Locale.US) in PlaybackCredentialPolicy.SENSITIVE_QUERY_NAMES &&
                        !value.isNullOrBlank()
                }
                ?.associate { it.first to requireNotNull(it.second) }
                .orEmpty()
        }
    }
}
