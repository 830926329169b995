/*
 * Adapts SharedPreferences to the playback preferences storage interface. write puts every map
 * entry in one editor batch, and clear empties the whole file; both use apply and return true.
 */
package com.quanebex.visink.data

import android.content.SharedPreferences

internal class SharedPreferencesPlaybackPreferencesStorage(
    private val preferences: SharedPreferences,
) : PlaybackPreferencesStorage {
    override fun readString(key: String): String? = preferences.getString(key, null)

    override fun write(values: Map<String, String>) = true.also {
        preferences.edit().apply {
            values.forEach { (key, value) -> putString(key, value) }
        }.apply()
    }

    override fun clear() = true.also {
        preferences.edit().clear().apply()
    }
}
