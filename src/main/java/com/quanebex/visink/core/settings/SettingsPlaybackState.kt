/*
 * Holds the playback settings state: the saved preferences, an editable draft, and the last save
 * failure, if any.
 */
package com.quanebex.visink.core.settings

import com.quanebex.visink.core.player.PlaybackPreferences
import com.quanebex.visink.core.player.SettingsPersistenceFailure

data class SettingsPlaybackState(
    val route: SettingsPlaybackRoute = SettingsPlaybackRoute.Closed,
    val persisted: PlaybackPreferences = PlaybackPreferences(),
    val draft: PlaybackPreferences = persisted,
    val lastFailure: SettingsPersistenceFailure? = null,
)
