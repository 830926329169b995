/*
 * Saves and loads PlaybackSelectionMemory objects as Gson JSON strings in a private
 * SharedPreferences file, using the caller's key directly as the preference key.
 */
package com.quanebex.visink.data

import android.content.Context
import com.google.gson.Gson
import com.quanebex.visink.core.player.PlaybackSelectionMemory
import com.quanebex.visink.core.player.PlaybackSelectionMemoryGateway

class SharedPreferencesPlaybackSelectionMemoryStore(
    context: Context,
    private val gson: Gson = Gson(),
) : PlaybackSelectionMemoryGateway {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    override fun load(key: String): PlaybackSelectionMemory? {
        // A missing key returns null before any parsing.
        val raw = preferences.getString(key, null) ?: return null
        // Malformed JSON or any Gson exception yields null instead of propagating.
        return runCatching {
            gson.fromJson(raw, PlaybackSelectionMemory::class.java)
        }.getOrNull()
    }

    /**
     * Saving again under the same key overwrites the earlier entry.
     */
    override fun save(key: String, memory: PlaybackSelectionMemory) {
        preferences.edit().putString(key, gson.toJson(memory)).apply()
    }

    private companion object {
        const val PREFS_NAME = "visink_playback_selection"
    }
}
