/*
 * Public PendingPlaybackStoppedStore that forwards every call to a JsonPendingPlaybackStoppedStore
 * backed by a private SharedPreferences file. This class only wires up the storage and adds no
 * logic of its own.
 */
package com.quanebex.visink.data

import android.content.Context
import com.quanebex.visink.core.player.PendingPlaybackStoppedStore
import com.quanebex.visink.core.player.PlaybackReportPayload

class SharedPreferencesPendingPlaybackStoppedStore(
    context: Context,
) : PendingPlaybackStoppedStore {
    /**
     * The delegate and its preferences file are created once per instance, during construction.
     */
    private val delegate = JsonPendingPlaybackStoppedStore(
        storage = SharedPreferencesPendingPlaybackStoppedStorage(
            context.applicationContext.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            ),
        ),
    )

    override fun clearIfMatching(payload: PlaybackReportPayload) {
        delegate.clearIfMatching(payload)
    }

    override fun load(): PlaybackReportPayload? = delegate.load()

    override fun save(payload: PlaybackReportPayload) {
        delegate.save(payload)
    }

    private companion object {
        const val PREFS_NAME = "visink_playback_reporting"
    }
}
