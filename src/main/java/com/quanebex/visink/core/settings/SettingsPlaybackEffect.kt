/*
 * Reports the outcome of saving playback preferences: no effect, a saved change keeping the old
 * and new values, or a failed save.
 */
package com.quanebex.visink.core.settings

import com.quanebex.visink.core.player.PlaybackPreferences
import com.quanebex.visink.core.player.SettingsPersistenceFailure

sealed interface SettingsPlaybackEffect {
    data object None : SettingsPlaybackEffect

    data class PreferencesPersisted(
        val previous: PlaybackPreferences,
        val current: PlaybackPreferences,
    ) : SettingsPlaybackEffect

    /**
     * Keeps the preferences that failed to save alongside the failure cause.
     */
    data class PersistenceFailed(
        val attempted: PlaybackPreferences,
        val failure: SettingsPersistenceFailure,
    ) : SettingsPlaybackEffect
}
