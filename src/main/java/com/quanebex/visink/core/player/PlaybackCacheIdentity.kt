/*
 * Builds a cache key by hashing the scope fields, the item, the media source and a normalized URI
 * with SHA-256, so the key changes if any one of them changes. redactedUri feeds key and can also
 * be called on its own.
 */
package com.quanebex.visink.core.player

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

internal object PlaybackCacheIdentity {
    fun key(
        scope: PlaybackProviderScope,
        itemId: String,
        mediaSourceId: String?,
        uri: String,
    ): String {
        val fields = listOf(
            scope.providerId,
            scope.serverId,
            scope.endpointId,
            scope.accountId,
            scope.sessionGeneration,
            itemId,
            mediaSourceId.orEmpty(),
            redactedUri(uri),
        )
        // Joining with NUL keeps neighbouring fields from running into one another. The 32-byte
        // digest becomes 64 lowercase hex characters after the prefix.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(fields.joinToString(separator = "\u0000").toByteArray(Charsets.UTF_8))
        val encoded = digest.joinToString(separator = "") { byte ->
            "%02x".format(Locale.US, byte.toInt() and 0xFF)
        }
        return "visink-playback-v1:$encoded"
    }

    internal fun redactedUri(value: String): String {
        val redacted = PlaybackStreamLocator.plain(value).redactedUrl()
        val parsed = runCatching { URI(redacted) }.getOrNull() ?: return "invalid-uri"
        return runCatching {
            // Rebuilt without user-info or fragment, with scheme and host lowercased. Any parse
            // failure yields invalid-uri, so every unparsable URI adds the same text.
            URI(
                parsed.scheme?.lowercase(Locale.US),
                null,
                parsed.host?.lowercase(Locale.US),
                parsed.port,
                parsed.rawPath,
                parsed.rawQuery,
                null,
            ).toASCIIString()
        }.getOrDefault("invalid-uri")
    }
}
