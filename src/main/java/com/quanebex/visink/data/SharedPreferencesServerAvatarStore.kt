/*
 * Keeps one avatar key per server in a private SharedPreferences file, keyed by the normalized
 * server URL. Stored values are read back through AccountAvatarCatalog.canonicalKeyOrNull, so an
 * unrecognized value counts as absent. ensureAvatarKey picks and saves a random key the first time
 * a server has none, avatarKey and avatarKeyOrNull only read, and rememberAvatarKey overwrites the
 * stored key. A URL that fails to normalize is never stored and yields DEFAULT_AVATAR_KEY or null.
 */
package com.quanebex.visink.data

import android.content.Context
import android.content.SharedPreferences
import com.quanebex.visink.core.account.AccountAvatarCatalog
import com.quanebex.visink.core.account.ServerAvatarPreferencesGateway
import com.quanebex.visink.core.account.normalizeServerAvatarUrl
import kotlin.random.Random

class SharedPreferencesServerAvatarStore(
    private val preferences: SharedPreferences,
    private val random: Random = Random.Default,
) : ServerAvatarPreferencesGateway {
    /**
     * Passing a seeded Random makes the key chosen by ensureAvatarKey repeatable.
     */
    constructor(
        context: Context,
        random: Random = Random.Default,
    ) : this(
        preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        ),
        random = random,
    )

    override fun ensureAvatarKey(serverUrl: String?): String {
        val normalizedServer = normalizeServerAvatarUrl(serverUrl) ?: return DEFAULT_AVATAR_KEY
        val existing = preferences.getString(normalizedServer, null)?.let(AccountAvatarCatalog::canonicalKeyOrNull)
        // Only a recognized stored key returns early; a missing or rejected value falls through
        // and is overwritten by a fresh random key.
        if (existing != null) return existing

        val created = AccountAvatarCatalog.randomKey(random)
        preferences.edit()
            .putString(normalizedServer, created)
            .apply()
        return created
    }

    override fun avatarKey(serverUrl: String?): String {
        val normalizedServer = normalizeServerAvatarUrl(serverUrl) ?: return DEFAULT_AVATAR_KEY
        // Unlike ensureAvatarKey, this never writes; a missing or rejected value yields
        // DEFAULT_AVATAR_KEY.
        return preferences.getString(normalizedServer, null)
            ?.let(AccountAvatarCatalog::canonicalKeyOrNull)
            ?: DEFAULT_AVATAR_KEY
    }

    override fun avatarKeyOrNull(serverUrl: String?): String? {
        val normalizedServer = normalizeServerAvatarUrl(serverUrl) ?: return null
        return preferences.getString(normalizedServer, null)
            ?.let(AccountAvatarCatalog::canonicalKeyOrNull)
    }

    override fun rememberAvatarKey(serverUrl: String?, key: String) {
        val normalizedServer = normalizeServerAvatarUrl(serverUrl) ?: return
        // The key is canonicalized before storage, so later reads through canonicalKeyOrNull
        // return it in that form.
        preferences.edit()
            .putString(normalizedServer, AccountAvatarCatalog.canonicalKey(key))
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "server_avatar_map"
        const val DEFAULT_AVATAR_KEY = "01_shiba"
    }
}
