/*
 * Holds a draft and a persisted copy of the playback preferences and applies each action given to
 * send to them. Open reloads both copies from the gateway and marks the route open. Any edit sent
 * while the route is not open is ignored. An open edit is saved through the gateway straight away,
 * and the result comes back as an effect. Close resets the draft to the persisted copy.
 */
package com.quanebex.visink.core.settings

import com.quanebex.visink.core.player.PlaybackPreferences
import com.quanebex.visink.core.player.PlaybackPreferencesGateway
import com.quanebex.visink.core.player.SettingsPersistenceResult

class SettingsPlaybackCoordinator(
    private val preferencesGateway: PlaybackPreferencesGateway,
    initialState: SettingsPlaybackState? = null,
) {
    /**
     * With no initialState, the constructor loads and sanitizes the preferences and makes draft
     * and persisted equal; route takes SettingsPlaybackState's default.
     */
    var state: SettingsPlaybackState =
        initialState ?: preferencesGateway.load().sanitized().let { preferences ->
            SettingsPlaybackState(
                draft = preferences,
                persisted = preferences,
            )
        }
        private set

    fun send(action: SettingsPlaybackAction): SettingsPlaybackEffect =
        when (action) {
            SettingsPlaybackAction.Open -> open()
            SettingsPlaybackAction.Close -> close()
            // Steps to whatever next() returns, so repeated sends cycle through the caps, and each
            // step is saved like any other edit.
            SettingsPlaybackAction.CycleBitrateCap -> update { it.copy(bitrateCap = it.bitrateCap.next()) }
            is SettingsPlaybackAction.SelectBitrateCap -> update { it.copy(bitrateCap = action.cap) }
            SettingsPlaybackAction.ToggleHardwareDecode ->
                update { it.copy(hardwareDecodeEnabled = !it.hardwareDecodeEnabled) }
            SettingsPlaybackAction.ToggleDirectPlay ->
                update { it.copy(directPlayEnabled = !it.directPlayEnabled) }
            SettingsPlaybackAction.ToggleSkipIntro ->
                update { it.copy(skipIntro = !it.skipIntro) }
            SettingsPlaybackAction.ToggleSkipOutro ->
                update { it.copy(skipOutro = !it.skipOutro) }
            SettingsPlaybackAction.ToggleAutoPlayNext ->
                update { it.copy(autoPlayNext = !it.autoPlayNext) }
            SettingsPlaybackAction.ToggleResumePlayback ->
                update { it.copy(resumePlayback = !it.resumePlayback) }
            SettingsPlaybackAction.ToggleEpisodePreview ->
                update { it.copy(episodePreviewEnabled = !it.episodePreviewEnabled) }
            is SettingsPlaybackAction.SetSeekStepMs ->
                update { it.copy(seekStepMs = action.value) }
            is SettingsPlaybackAction.SetSubtitleScalePercent ->
                update { it.copy(subtitleScalePercent = action.value) }
        }

    private fun open(): SettingsPlaybackEffect {
        // Reopening always rereads the store, which drops any earlier draft and lastFailure.
        val preferences = preferencesGateway.load().sanitized()
        state = SettingsPlaybackState(
            route = SettingsPlaybackRoute.Open,
            draft = preferences,
            persisted = preferences,
        )
        return SettingsPlaybackEffect.None
    }

    private fun close(): SettingsPlaybackEffect {
        // Closing discards any unsaved draft and clears the last failure.
        state = state.copy(
            route = SettingsPlaybackRoute.Closed,
            draft = state.persisted,
            lastFailure = null,
        )
        return SettingsPlaybackEffect.None
    }

    private fun update(transform: (PlaybackPreferences) -> PlaybackPreferences): SettingsPlaybackEffect {
        // While the route is closed, an edit returns None and changes no state, so an action sent
        // before Open is dropped rather than queued.
        if (state.route != SettingsPlaybackRoute.Open) return SettingsPlaybackEffect.None

        // The transform starts from persisted rather than draft, so each edit builds on the last
        // saved values.
        val previous = state.persisted
        val next = transform(previous).sanitized()
        // The check runs after sanitizing, so, for example, selecting the cap already stored saves
        // nothing and returns None.
        if (next == previous) return SettingsPlaybackEffect.None

        // The draft shows the attempted value while save runs synchronously on the caller's
        // thread.
        state = state.copy(
            draft = next,
            lastFailure = null,
        )

        return when (val result = preferencesGateway.save(next)) {
            is SettingsPersistenceResult.Success -> {
                // The gateway's returned value becomes both draft and persisted, so what the store
                // reports wins over what was sent.
                val saved = result.value.sanitized()
                state = state.copy(
                    draft = saved,
                    persisted = saved,
                    lastFailure = null,
                )
                // previous is the persisted value from before this edit, so listeners can compare
                // old and new.
                SettingsPlaybackEffect.PreferencesPersisted(
                    previous = previous,
                    current = saved,
                )
            }
            is SettingsPersistenceResult.Failure -> {
                // Roll the draft back to the last persisted preferences.
                state = state.copy(
                    draft = previous,
                    lastFailure = result.failure,
                )
                SettingsPlaybackEffect.PersistenceFailed(
                    attempted = next,
                    failure = result.failure,
                )
            }
        }
    }
}
