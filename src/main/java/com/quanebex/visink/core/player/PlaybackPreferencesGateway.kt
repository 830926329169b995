/*
 * Reads and writes PlaybackPreferences through load and save. Each single-field saver reloads the
 * current preferences, changes one field and saves the whole copy, so a change made elsewhere
 * between that load and save is overwritten.
 */
package com.quanebex.visink.core.player

interface PlaybackPreferencesGateway {
    fun load(): PlaybackPreferences

    fun save(preferences: PlaybackPreferences): SettingsPersistenceResult<PlaybackPreferences>

    fun loadBitrateCap(): BitrateCap = load().bitrateCap

    fun saveBitrateCap(cap: BitrateCap): SettingsPersistenceResult<PlaybackPreferences> =
        save(load().copy(bitrateCap = cap))

    fun saveDirectPlayEnabled(enabled: Boolean): SettingsPersistenceResult<PlaybackPreferences> =
        save(load().copy(directPlayEnabled = enabled))

    fun saveSubtitleScalePercent(percent: Int): SettingsPersistenceResult<PlaybackPreferences> =
        save(load().copy(subtitleScalePercent = percent))

    /**
     * Fallback whose load returns the defaults and whose save always fails with WriteFailed, so
     * nothing is stored.
     */
    object Unavailable : PlaybackPreferencesGateway {
        override fun load(): PlaybackPreferences = PlaybackPreferences()

        override fun save(preferences: PlaybackPreferences): SettingsPersistenceResult<PlaybackPreferences> =
            SettingsPersistenceResult.Failure(SettingsPersistenceFailure.WriteFailed("Playback preferences are unavailable."))
    }
}
