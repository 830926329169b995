/*
 * Holds one string payload under a fixed key in the given SharedPreferences: read returns null
 * when it is absent, write replaces it, and clear removes only that key, leaving other entries in
 * place.
 */
package com.quanebex.visink.data

import android.content.SharedPreferences

internal class SharedPreferencesPendingPlaybackStoppedStorage(
    private val preferences: SharedPreferences,
) : PendingPlaybackStoppedStorage {
    override fun read(): String? = preferences.getString(KEY_PENDING_STOPPED, null)

    override fun write(value: String) {
        preferences.edit().putString(KEY_PENDING_STOPPED, value).apply()
    }

    override fun clear() {
        preferences.edit().remove(KEY_PENDING_STOPPED).apply()
    }

    private companion object {
        const val KEY_PENDING_STOPPED = "pending_stopped_payload_v1"
    }
}
