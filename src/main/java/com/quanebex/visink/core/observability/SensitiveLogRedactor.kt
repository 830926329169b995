/*
 * Scrubs strings, context maps and exceptions before they reach telemetry. sanitizeText runs three
 * regex passes in order: each URL is rebuilt without user info and with sensitive query values
 * redacted, then quoted credential pairs, then bare key=value or key: value pairs. sanitizeContext
 * chooses per key between full redaction, a truncated SHA-256 hash, or sanitizeText. Both key sets
 * are matched against normalizeKey output, so their entries must stay lowercase with '_' in place
 * of '-'.
 */
package com.quanebex.visink.core.observability

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Redacts credentials and hashes identifiers in strings and context maps
 * destined for telemetry events.
 */
internal object SensitiveLogRedactor {
    const val REDACTED = "REDACTED"

    /**
     * Compared after normalizeKey, so a header name such as "X-Emby-Token" becomes "x_emby_token"
     * and matches.
     */
    private val sensitiveKeys = setOf(
        "password",
        "passwd",
        "pwd",
        "token",
        "access_token",
        "accesstoken",
        "api_key",
        "apikey",
        "authorization",
        "x_emby_token",
        "x_mediabrowser_token",
    )

    private val identityKeys = setOf(
        "userid",
        "user_id",
        "serverid",
        "server_id",
        "serverurl",
        "server_url",
        "sessionid",
        "session_id",
        "playsessionid",
        "play_session_id",
    )

    /**
     * The URL stops at whitespace, brackets, braces, angle brackets or quotes, so a closing ")" in
     * prose is not taken into it.
     */
    private val urlPattern = Regex("""(?i)https?://[^\s\]\[(){}<>\"']+""")
    /**
     * Backreferences make the closing quote match the opening one for both key and value; the
     * value itself cannot contain either quote character.
     */
    private val quotedCredentialPattern = Regex(
        """(?i)([\"'])(password|passwd|pwd|token|access[_-]?token|api[_-]?key|authorization|x[-_]emby[-_]token|x[-_]mediabrowser[-_]token)\1\s*:\s*([\"'])[^\"']*\3""",
    )
    /**
     * The value may be double-quoted, single-quoted, or run up to whitespace, ',', ';', '&' or
     * '}', and a "Bearer " prefix is consumed with it: "Authorization: Bearer abc" becomes
     * "Authorization=REDACTED".
     */
    private val credentialPairPattern = Regex(
        """(?i)\b(password|passwd|pwd|token|access[_-]?token|api[_-]?key|authorization|x[-_]emby[-_]token|x[-_]mediabrowser[-_]token)\b\s*[:=]\s*(?:Bearer\s+)?(?:\"[^\"]*\"|'[^']*'|[^\s,;&}]+)""",
    )

    fun sanitizeText(value: String?): String {
        if (value.isNullOrEmpty()) return value.orEmpty()

        // A quoted pair already rewritten is not matched again by the last pass, because its
        // closing quote sits between the key and the ':'.
        return value
            .replace(urlPattern) { match -> sanitizeUrl(match.value) }
            .replace(quotedCredentialPattern) { match ->
                val quote = match.groupValues[1]
                val key = match.groupValues[2]
                val closingQuote = match.groupValues[3]
                "$quote$key$quote:$closingQuote$REDACTED$closingQuote"
            }
            .replace(credentialPairPattern) { match -> "${match.groupValues[1]}=$REDACTED" }
    }

    fun sanitizeContext(context: Map<String, Any?>): Map<String, String> {
        // LinkedHashMap keeps the input order, and the output uses the raw keys unchanged.
        val sanitized = LinkedHashMap<String, String>(maxOf(context.size, 16))
        context.forEach { (rawKey, rawValue) ->
            val normalizedKey = normalizeKey(rawKey)
            val sanitizedValue = when {
                sensitiveKeys.contains(normalizedKey) -> REDACTED
                // A null value hashes as the empty string, giving "sha256:empty".
                identityKeys.contains(normalizedKey) -> stableHash(rawValue?.toString().orEmpty())
                else -> sanitizeText(rawValue?.toString())
            }
            sanitized[rawKey] = sanitizedValue
        }
        return sanitized
    }

    /**
     * Trims first, and null or blank input gives null rather than the "sha256:empty" marker.
     */
    fun sessionIdentity(value: String?): String? {
        val normalized = value?.trim().orEmpty()
        return normalized.takeIf { it.isNotEmpty() }?.let(::stableHash)
    }

    fun safeThrowable(error: Throwable?): Throwable? {
        if (error == null) return null
        return SafeTelemetryException(
            originalType = error.javaClass.name,
            sanitizedMessage = sanitizeText(error.message).ifBlank { "No message" },
        )
    }

    private fun sanitizeUrl(raw: String): String {
        // If URI parsing throws, the regex fallback in getOrElse is used instead.
        return runCatching {
            val uri = URI(raw)
            val sanitizedQuery = uri.rawQuery
                ?.split('&')
                ?.joinToString("&") { pair ->
                    val key = pair.substringBefore('=')
                    // Only the key is checked and its spelling kept: "api-key=abc" becomes
                    // "api-key=REDACTED"; a part without '=' is tested as a whole.
                    if (sensitiveKeys.contains(normalizeKey(key))) "$key=$REDACTED" else pair
                }
            // Rebuild without user info so embedded credentials are dropped.
            buildString {
                append(uri.scheme)
                append("://")
                val host = uri.host.orEmpty()
                // A registry authority (e.g. a host name with '_') has no parsed host, so its raw text is kept.
                append(
                    when {
                        // Only the text after the last '@' is kept, so user info is dropped here
                        // too.
                        uri.host == null -> uri.rawAuthority.orEmpty().substringAfterLast('@')
                        host.contains(':') -> "[$host]"
                        else -> host
                    },
                )
                // A port of -1 means none was given.
                if (uri.port >= 0) append(':').append(uri.port)
                append(uri.rawPath.orEmpty())
                sanitizedQuery?.let { append('?').append(it) }
                uri.rawFragment?.let { append('#').append(it) }
            }
        }.getOrElse {
            // Strips "user:pass@" right after the scheme, then redacts sensitive query values up
            // to '&', '#' or whitespace.
            raw.replace(Regex("""(?i)(https?://)[^/@\s]+@"""), "$1")
                .replace(
                    Regex("""(?i)([?&](?:password|passwd|pwd|token|access[_-]?token|api[_-]?key|authorization|x[-_]emby[-_]token|x[-_]mediabrowser[-_]token)=)[^&#\s]+"""),
                    "$1$REDACTED",
                )
        }
    }

    private fun normalizeKey(value: String): String {
        // Example: " Access-Token " becomes "access_token".
        return value.trim().lowercase(Locale.US).replace("-", "_")
    }

    private fun stableHash(value: String): String {
        // Whitespace-only input also gives this marker.
        if (value.isBlank()) return "sha256:empty"
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Keeps 12 of the 32 digest bytes, so the result is "sha256:" plus 24 hex characters,
        // always the same for equal input.
        return "sha256:" + bytes.take(12).joinToString(separator = "") { "%02x".format(it) }
    }
}
