/*
 * Runs an editor for the subtitle scale percent as a small state machine. send routes each action
 * to a handler, which may replace state and returns an effect describing what happened. Open loads
 * the stored preferences and seeds both the persisted and the draft percent. AdjustBy moves the
 * draft, and Commit either saves through the gateway or closes unchanged. Open is ignored while
 * the editor is open, and AdjustBy, Commit and Cancel are ignored while it is closed, so
 * out-of-order actions return None.
 */
package com.quanebex.visink.core.player

internal class PlaybackSubtitleScaleCoordinator(
    private val preferencesGateway: PlaybackPreferencesGateway,
) {
    /**
     * State is only ever replaced as a whole, either with a new instance or with a copy, and
     * callers can read it but not set it.
     */
    var state: PlaybackSubtitleScaleEditorState = PlaybackSubtitleScaleEditorState()
        private set

    fun send(action: PlaybackSubtitleScaleEditorAction): PlaybackSubtitleScaleEditorEffect =
        when (action) {
            PlaybackSubtitleScaleEditorAction.Open -> open()
            is PlaybackSubtitleScaleEditorAction.AdjustBy -> adjustBy(action.delta)
            PlaybackSubtitleScaleEditorAction.Commit -> commit()
            PlaybackSubtitleScaleEditorAction.Cancel -> cancel()
            PlaybackSubtitleScaleEditorAction.Close -> close()
        }

    private fun open(): PlaybackSubtitleScaleEditorEffect {
        // A second Open would overwrite the draft, so the current edit is kept instead.
        if (state.isOpen) return PlaybackSubtitleScaleEditorEffect.None
        val persistedPercent = preferencesGateway.load()
            .sanitized()
            .subtitleScalePercent
        state = PlaybackSubtitleScaleEditorState(
            route = PlaybackSubtitleScaleEditorRoute.Open,
            persistedPercent = persistedPercent,
            draftPercent = persistedPercent,
        )
        return PlaybackSubtitleScaleEditorEffect.EditorOpened(persistedPercent)
    }

    private fun adjustBy(delta: Int): PlaybackSubtitleScaleEditorEffect {
        if (!state.isOpen) return PlaybackSubtitleScaleEditorEffect.None
        val draftPercent = PlaybackSubtitleScalePolicy.sanitize(state.draftPercent + delta)
        // When the sanitized sum equals the current draft, nothing is stored and no DraftChanged
        // effect is reported.
        if (draftPercent == state.draftPercent) return PlaybackSubtitleScaleEditorEffect.None
        state = state.copy(draftPercent = draftPercent, failure = null)
        return PlaybackSubtitleScaleEditorEffect.DraftChanged(draftPercent)
    }

    private fun commit(): PlaybackSubtitleScaleEditorEffect {
        if (!state.isOpen) return PlaybackSubtitleScaleEditorEffect.None
        // Preferences are reloaded rather than rebuilt from state, so the other fields saved next
        // are the stored ones.
        val currentPreferences = preferencesGateway.load().sanitized()
        val attemptedPreferences = currentPreferences
            .copy(subtitleScalePercent = state.draftPercent)
            .sanitized()
        // When the sanitized draft matches what is stored, no save is attempted and the editor
        // closes with Unchanged.
        if (attemptedPreferences == currentPreferences) {
            state = state.copy(
                route = PlaybackSubtitleScaleEditorRoute.Closed,
                persistedPercent = currentPreferences.subtitleScalePercent,
                draftPercent = currentPreferences.subtitleScalePercent,
                failure = null,
            )
            return PlaybackSubtitleScaleEditorEffect.EditorClosed(
                percent = currentPreferences.subtitleScalePercent,
                reason = PlaybackSubtitleScaleEditorCloseReason.Unchanged,
            )
        }

        return when (val result = preferencesGateway.save(attemptedPreferences)) {
            is SettingsPersistenceResult.Success -> {
                // The saved result is sanitized again and becomes both the persisted and the draft
                // percent. The effect carries the preferences before and after the save.
                val savedPreferences = result.value.sanitized()
                state = state.copy(
                    route = PlaybackSubtitleScaleEditorRoute.Closed,
                    persistedPercent = savedPreferences.subtitleScalePercent,
                    draftPercent = savedPreferences.subtitleScalePercent,
                    failure = null,
                )
                PlaybackSubtitleScaleEditorEffect.PreferencesPersisted(
                    previous = currentPreferences,
                    current = savedPreferences,
                )
            }

            is SettingsPersistenceResult.Failure -> {
                // On failure the editor closes, and the percent reverts to the stored value. The
                // failure stays on state until Close clears it.
                state = state.copy(
                    route = PlaybackSubtitleScaleEditorRoute.Closed,
                    persistedPercent = currentPreferences.subtitleScalePercent,
                    draftPercent = currentPreferences.subtitleScalePercent,
                    failure = result.failure,
                )
                PlaybackSubtitleScaleEditorEffect.PersistenceFailed(
                    attempted = attemptedPreferences,
                    failure = result.failure,
                )
            }
        }
    }

    private fun cancel(): PlaybackSubtitleScaleEditorEffect {
        if (!state.isOpen) return PlaybackSubtitleScaleEditorEffect.None
        // The draft is discarded in favour of the percent loaded at Open.
        val restoredPercent = state.persistedPercent
        state = state.copy(
            route = PlaybackSubtitleScaleEditorRoute.Closed,
            persistedPercent = restoredPercent,
            draftPercent = restoredPercent,
            failure = null,
        )
        return PlaybackSubtitleScaleEditorEffect.EditorClosed(
            percent = restoredPercent,
            reason = PlaybackSubtitleScaleEditorCloseReason.Cancelled,
        )
    }

    private fun close(): PlaybackSubtitleScaleEditorEffect {
        // Close also acts after a failed commit, when the route is already closed but a failure is
        // still set. In every case it returns None, unlike Cancel, which reports EditorClosed.
        if (!state.isOpen && state.failure == null) {
            return PlaybackSubtitleScaleEditorEffect.None
        }
        state = state.copy(
            route = PlaybackSubtitleScaleEditorRoute.Closed,
            draftPercent = state.persistedPercent,
            failure = null,
        )
        return PlaybackSubtitleScaleEditorEffect.None
    }
}
