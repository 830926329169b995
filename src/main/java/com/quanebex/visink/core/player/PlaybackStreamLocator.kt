/*
 * Holds a stream URL with its request headers, compatibility headers and at most one query
 * credential, and builds either the real URL for playback or a masked URL for display and
 * comparison. resolvedUrl and redactedUrl both go through withCredentials. withCredentials drops
 * any existing query parameter whose name matches a credential, ignoring case, and appends the
 * credential at the end. redactedUrl then also masks every parameter named in the sensitive-name
 * set. Equality and hashing use the masked URL plus the lower-cased, sorted header names, so
 * header values and credential values never affect them.
 */
package com.quanebex.visink.core.player

import java.io.Serializable
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Stream location whose query credentials are kept out of its string form, equality and hash. */
class PlaybackStreamLocator private constructor(
    private val url: String,
    private val headers: Map<String, String>,
    private val fallbackHeaders: Map<String, String>,
    private val queryCredentials: List<QueryCredential>,
) : Serializable {
    /**
     * This is the only path where the real credential value enters the URL. The URL comes back
     * unchanged when there is no credential or it does not parse as a URI.
     */
    fun resolvedUrl(): String = withCredentials(url, redact = false)
    fun resolvedHeaders(): Map<String, String> = headers
    fun officialCompatibilityHeaders(): Map<String, String> = fallbackHeaders
    /**
     * Masking happens in two steps: the credential itself is written as REDACTED, and then
     * token-like names are masked. For example, ?token=abc&x=1 becomes ?token=REDACTED&x=1.
     */
    fun redactedUrl(): String = redactSensitiveQueryValues(withCredentials(url, redact = true))
    override fun toString(): String = redactedUrl()
    /**
     * Header values and header-name case are ignored, so two locators that differ only in those
     * compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is PlaybackStreamLocator && redactedUrl() == other.redactedUrl() &&
            headers.keys.map { it.lowercase() }.sorted() ==
            other.headers.keys.map { it.lowercase() }.sorted()
    /**
     * Uses the same two parts as equals, so equal locators always hash alike.
     */
    override fun hashCode(): Int =
        31 * redactedUrl().hashCode() + headers.keys.map { it.lowercase() }.sorted().hashCode()

    /**
     * Example: ?API_KEY=old&x=1 with credential api_key=new gives x=1&api_key=new, or
     * api_key=REDACTED when redact is true. The credential's spelling wins and it moves to the
     * end.
     */
    private fun withCredentials(rawUrl: String, redact: Boolean): String {
        if (queryCredentials.isEmpty()) return rawUrl
        // An unparseable URL is returned as is, with no credential added.
        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return rawUrl
        val retainedQuery = parseQuery(uri.rawQuery)
            .filterNot { (name, _) -> queryCredentials.any { it.name.equals(name, ignoreCase = true) } }
            .toMutableList()
        queryCredentials.forEach {
            retainedQuery += it.name to if (redact) REDACTED_VALUE else it.value
        }
        return rebuildUri(uri, retainedQuery)
    }

    data class QueryCredential(val name: String, internal val value: String) : Serializable

    private fun redactSensitiveQueryValues(rawUrl: String): String {
        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return rawUrl
        val query = parseQuery(uri.rawQuery)
        // Without a query there is nothing to mask, so the string is returned without rebuilding.
        if (query.isEmpty()) return rawUrl
        return rebuildUri(
            uri = uri,
            queryParams = query.map { (name, value) ->
                val redactedValue = if (SensitiveQueryNames.contains(name.lowercase())) {
                    REDACTED_VALUE
                } else {
                    value
                }
                name to redactedValue
            },
        )
    }

    companion object {
        private const val REDACTED_VALUE = "REDACTED"
        private val SensitiveQueryNames = setOf(
            "api_key",
            "apikey",
            "api-key",
            "access_token",
            "accesstoken",
            "token",
            "auth",
            "authorization",
            "x-emby-token",
        )

        /**
         * With no credential, resolvedUrl returns url exactly as given.
         */
        fun plain(
            url: String,
            headers: Map<String, String> = emptyMap(),
            fallbackHeaders: Map<String, String> = emptyMap(),
        ): PlaybackStreamLocator = PlaybackStreamLocator(url, headers, fallbackHeaders, emptyList())

        /**
         * name replaces any same-named parameter regardless of case, and value appears only in
         * resolvedUrl.
         */
        fun queryAuthenticated(
            url: String,
            name: String,
            value: String,
            headers: Map<String, String> = emptyMap(),
            fallbackHeaders: Map<String, String> = emptyMap(),
        ): PlaybackStreamLocator =
            PlaybackStreamLocator(url, headers, fallbackHeaders, listOf(QueryCredential(name, value)))

        /**
         * Splits on '&' and then on the first '=' only, decoding both sides. For example,
         * a=1&b&c=x=y gives (a,1), (b,null), (c,x=y). Blank segments such as those from && are
         * dropped.
         */
        private fun parseQuery(rawQuery: String?): List<Pair<String, String?>> {
            if (rawQuery.isNullOrBlank()) return emptyList()
            return rawQuery
                .split('&')
                .filter { it.isNotBlank() }
                .map { pair ->
                    val parts = pair.split('=', limit = 2)
                    decode(parts[0]) to parts.getOrNull(1)?.let(::decode)
                }
        }

        /**
         * A null value is written as the bare name. An empty list becomes a null query before it
         * is handed to PlaybackCredentialPolicy.withRawQuery.
         */
        private fun rebuildUri(uri: URI, queryParams: List<Pair<String, String?>>): String {
            val newQuery = queryParams.joinToString("&") { (name, value) ->
                if (value == null) encode(name) else "${encode(name)}=${encode(value)}"
            }.ifBlank { null }
            return PlaybackCredentialPolicy.withRawQuery(uri, newQuery)
        }

        /**
         * URLEncoder writes spaces as '+', so these are turned into %20.
         */
        private fun encode(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.name())
                .replace("+", "%20")
                .replace("", ",")
                .replace("", ",")

        /**
         * URLDecoder reads '+' as a space, so a literal plus in a raw query does not survive a
         * parse and rebuild.
         */
        private fun decode(value: String): String =
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
    }
}
