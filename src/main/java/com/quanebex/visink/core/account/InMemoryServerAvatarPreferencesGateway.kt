/*
 * Keeps a mutable map from normalized server URL to avatar key, seeded from initialValues. When a
 * URL fails normalization, reads fall back to "01_shiba" (or null) and writes are ignored.
 * ensureAvatarKey assigns a random key once per server.
 */
package com.quanebex.visink.core.account

import kotlin.random.Random

class InMemoryServerAvatarPreferencesGateway(
    initialValues: Map<String, String> = emptyMap(),
    private val random: Random = Random.Default
) : ServerAvatarPreferencesGateway {
    /**
     * Entries whose URL fails to normalize are dropped. If two URLs normalize to the same value,
     * toMap keeps the later pair.
     */
    private val values = initialValues.mapNotNull { (serverUrl, avatarKey) ->
        normalizeServerAvatarUrl(serverUrl)?.let { normalizedServerUrl ->
            normalizedServerUrl to AccountAvatarCatalog.canonicalKey(avatarKey)
        }
    }.toMap().toMutableMap()

    override fun ensureAvatarKey(serverUrl: String?): String {
        val normalizedServerUrl = normalizeServerAvatarUrl(serverUrl) ?: return "01_shiba"
        // getOrPut draws a random key only on the first call for a server, so later calls return
        // that same key.
        return values.getOrPut(normalizedServerUrl) { AccountAvatarCatalog.randomKey(random) }
    }

    override fun avatarKey(serverUrl: String?): String {
        val normalizedServerUrl = normalizeServerAvatarUrl(serverUrl) ?: return "01_shiba"
        return values[normalizedServerUrl] ?: "01_shiba"
    }

    override fun avatarKeyOrNull(serverUrl: String?): String? {
        val normalizedServerUrl = normalizeServerAvatarUrl(serverUrl) ?: return null
        return values[normalizedServerUrl]
    }

    override fun rememberAvatarKey(serverUrl: String?, key: String) {
        val normalizedServerUrl = normalizeServerAvatarUrl(serverUrl) ?: return
        // Overwrites any earlier key, including one picked at random by ensureAvatarKey.
        values[normalizedServerUrl] = AccountAvatarCatalog.canonicalKey(key)
    }
}
