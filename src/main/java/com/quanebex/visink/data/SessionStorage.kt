/*
 * Persists the signed-in Emby session and a per-install device id in private SharedPreferences,
 * and exposes the session through the ProviderSessionStore interface. Writes run under a single
 * lock and use synchronous commit, failing loudly if the commit does not succeed. Saving or
 * clearing the session also updates the identity reported to AppObservability.
 */
package com.quanebex.visink.data

import android.content.Context
import android.content.SharedPreferences
import com.quanebex.visink.core.observability.AppObservability
import com.quanebex.visink.core.provider.ProviderSessionStore
import java.util.UUID

class SessionStorage(context: Context) : ProviderSessionStore<EmbySession> {
    /**
     * The application context is used so the store does not keep an Activity alive.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val persistenceLock = Any()

    fun save(session: EmbySession) {
        synchronized(persistenceLock) {
            val editor = preferences.edit()
                .putString(KEY_SERVER_URL, session.serverUrl)
                .putString(KEY_USER_ID, session.userId)
                .putString(KEY_USERNAME, session.username)
                .putString(KEY_ACCESS_TOKEN, session.accessToken)
                .putString(KEY_SERVER_ID, session.serverId)
                .putString(KEY_SERVER_NAME, session.serverName)
            // commit is synchronous, so the session is on disk before observability is told about
            // it.
            commitOrThrow(editor)
        }
        // Runs outside the lock and only after a successful commit, because a failed commit throws
        // first.
        AppObservability.setSessionIdentity(session.userId, session.serverUrl)
    }

    fun load(): EmbySession? {
        val serverUrl = preferences.getString(KEY_SERVER_URL, null).orEmpty()
        val userId = preferences.getString(KEY_USER_ID, null).orEmpty()
        val username = preferences.getString(KEY_USERNAME, null).orEmpty()
        val accessToken = preferences.getString(KEY_ACCESS_TOKEN, null).orEmpty()
        val serverId = preferences.getString(KEY_SERVER_ID, null).orEmpty()
        val serverName = preferences.getString(KEY_SERVER_NAME, null).orEmpty()
        // Only the URL, user id and token are required; for example, a stored URL and token with
        // no user id yields null, while a blank username or server name is accepted.
        if (serverUrl.isBlank() || userId.isBlank() || accessToken.isBlank()) return null
        return EmbySession(serverUrl, userId, username, accessToken, serverId, serverName)
    }

    fun clear() {
        synchronized(persistenceLock) {
            // The device id is not removed here, so it survives sign-out.
            val editor = preferences.edit()
                .remove(KEY_SERVER_URL)
                .remove(KEY_USER_ID)
                .remove(KEY_USERNAME)
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_SERVER_ID)
                .remove(KEY_SERVER_NAME)
            commitOrThrow(editor)
        }
        AppObservability.clearSessionIdentity()
    }

    /**
     * The lock makes read-then-generate atomic, so two concurrent first calls cannot store
     * different ids.
     */
    fun getOrCreateDeviceId(): String = synchronized(persistenceLock) {
        val current = preferences.getString(KEY_DEVICE_ID, null).orEmpty()
        if (current.isNotBlank()) {
            current
        } else {
            val generated = UUID.randomUUID().toString()
            val editor = preferences.edit().putString(KEY_DEVICE_ID, generated)
            commitOrThrow(editor)
            generated
        }
    }

    // Intentionally a no-op.
    fun seedDevSessionIfEmpty() {}

    private fun commitOrThrow(editor: SharedPreferences.Editor) {
        // error throws IllegalStateException, so callers of save, clear and getOrCreateDeviceId
        // see a failed write as an exception.
        if (!editor.commit()) error("SharedPreferences.commit() failed for $PREFS_NAME")
    }

    /**
     * The interface methods delegate to the public methods, so both paths share the same
     * validation and observability updates.
     */
    override fun loadCurrentSession(): EmbySession? = load()

    override fun saveCurrentSession(session: EmbySession) {
        save(session)
    }

    override fun clearCurrentSession() {
        clear()
    }

    companion object {
        private const val PREFS_NAME = "visink_session"
        private const val KEY_SERVER_URL = "server_url"

        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_SERVER_ID = "server_id"
        private const val KEY_SERVER_NAME = "server_name"
    }
}
