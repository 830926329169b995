/*
 * Resolves playback URLs against a server or base URL while keeping the candidate's own raw query
 * text, compares two URLs by scheme, host and effective port, and strips query pairs whose
 * sensitive name and decoded value match a given credential. Every rebuilt URL goes through
 * withRawQuery, which joins the raw scheme, authority, path, query and fragment, so existing
 * percent-encoding is not re-encoded.
 */
package com.quanebex.visink.core.player

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object PlaybackCredentialPolicy {
    internal val SENSITIVE_QUERY_NAMES =
        setOf(
            "api_key",
            "apikey",
            "api-key",
            "access_token",
            "accesstoken",
            "token",
            "auth",
            "authorization",
            "x-emby-token"
        )
    internal val SENSITIVE_HEADER_NAMES =
        setOf(
            "authorization",
            "proxy-authorization",
            "cookie",
            "x-emby-token",
            "x-emby-authorization",
            "x-mediabrowser-token"
        )

    fun resolveAgainstServer(serverUrl: String, candidate: String): String =
        resolvePreservingRawQuery(URI("${serverUrl.trimEnd('/')}/"), candidate.trim())

    fun resolveAgainstBase(baseUrl: String, candidate: String): String {
        val trimmed = candidate.trim()
        // An empty candidate returns the base as is, and a base or candidate that fails to parse
        // falls back to the trimmed candidate text.
        if (trimmed.isEmpty()) return baseUrl
        val base = runCatching { URI(baseUrl) }.getOrNull() ?: return trimmed
        return runCatching { resolvePreservingRawQuery(base, trimmed) }.getOrElse { trimmed }
    }

    // Keeps the candidate's query exactly as written rather than the one produced by URI.resolve.
    internal fun resolvePreservingRawQuery(base: URI, candidate: String): String {
        val resolved = base.resolve(candidate)
        val candidateRawQuery = rawQueryOf(candidate)
        // The resolved URI's query is used only when the candidate has no '?' at all.
        return withRawQuery(resolved, candidateRawQuery ?: resolved.rawQuery)
    }

    private fun rawQueryOf(candidate: String): String? {
        val queryStart = candidate.indexOf('?')
        if (queryStart < 0) return null
        // The query runs up to the first '#' after the '?', or to the end; "a?x=1#t" gives "x=1".
        val fragmentStart = candidate.indexOf('#', startIndex = queryStart)
        return if (fragmentStart < 0) {
            candidate.substring(queryStart + 1)
        } else {
            candidate.substring(queryStart + 1, fragmentStart)
        }
    }

    fun isSameOrigin(serverUrl: String, candidateUrl: String): Boolean {
        val server = runCatching { URI(serverUrl) }.getOrNull() ?: return false
        val candidate = runCatching { URI(candidateUrl) }.getOrNull() ?: return false
        // A URL without a scheme or host, such as a relative path, never counts as the same
        // origin.
        val serverScheme = server.scheme?.lowercase(Locale.US) ?: return false
        val candidateScheme = candidate.scheme?.lowercase(Locale.US) ?: return false
        val serverHost = server.host?.lowercase(Locale.US) ?: return false
        val candidateHost = candidate.host?.lowercase(Locale.US) ?: return false
        return serverScheme == candidateScheme &&
            serverHost == candidateHost &&
            effectivePort(server) == effectivePort(candidate)
    }

    fun removeMatchingProviderCredential(candidateUrl: String, credential: String): String {
        if (credential.isBlank()) return candidateUrl
        val uri = runCatching { URI(candidateUrl) }.getOrNull() ?: return candidateUrl
        val rawQuery = uri.rawQuery ?: return candidateUrl
        var removed = false
        // Each pair is split at its first '=' and both halves are percent-decoded. A pair is
        // dropped only if its name is in SENSITIVE_QUERY_NAMES, ignoring case, and its value
        // equals the credential exactly. Pairs that fail to decode are kept. For example,
        // "?api_key=abc&x=1" with "abc" becomes "?x=1".
        val queries = rawQuery.split('&').filter { query ->
            val parts = query.split('=', limit = 2)
            val name = parts[0].decodeOrNull()
            val value = parts.getOrNull(1)?.decodeOrNull()
            val matchesProviderCredential =
                name != null &&
                    SENSITIVE_QUERY_NAMES.contains(name.lowercase(Locale.US)) &&
                    value == credential
            if (matchesProviderCredential) removed = true
            !matchesProviderCredential
        }
        // With no match, the input string is returned untouched, so it is never rebuilt.
        if (!removed) return candidateUrl
        // If every pair was removed, the '?' is dropped as well.
        return withRawQuery(uri, queries.joinToString("&").takeIf(String::isNotBlank))
    }

    private fun effectivePort(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("http", ignoreCase = true) -> 80
        uri.scheme.equals("https", ignoreCase = true) -> 443
        else -> -1
    }

    /**
     * URLEncoder turns spaces into '+', the form style, so they are rewritten as "%20". A literal
     * '+' is already encoded as "%2B".
     */
    internal fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    internal fun decode(value: String): String =
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())

    private fun String.decodeOrNull(): String? = runCatching { decode(this) }.getOrNull()

    internal fun withRawQuery(uri: URI, rawQuery: String?): String = buildString {
        uri.scheme?.let { append(it).append(':') }
        uri.rawAuthority?.let { authority -> append("//").append(authority) }
        append(uri.rawPath.orEmpty())
        rawQuery?.let { append('?').append(it) }
        uri.rawFragment?.let { fragment -> append('#').append(fragment) }
    }
}
