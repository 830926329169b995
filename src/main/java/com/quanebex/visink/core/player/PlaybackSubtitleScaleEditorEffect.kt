/*
 * Lists the results one subtitle scale editor step can report: opening, draft edits, saving or
 * failing to save preferences, and closing with a percent and reason.
 */
package com.quanebex.visink.core.player

internal sealed interface PlaybackSubtitleScaleEditorEffect {
    data object None : PlaybackSubtitleScaleEditorEffect
    data class EditorOpened(val percent: Int) : PlaybackSubtitleScaleEditorEffect
    data class DraftChanged(val percent: Int) : PlaybackSubtitleScaleEditorEffect
    /**
     * Carries the preferences from before and after the save, so a consumer can compare the two.
     */
    data class PreferencesPersisted(
        val previous: PlaybackPreferences,
        val current: PlaybackPreferences,
    ) : PlaybackSubtitleScaleEditorEffect
    data class PersistenceFailed(
        val attempted: PlaybackPreferences,
        val failure: SettingsPersistenceFailure,
    ) : PlaybackSubtitleScaleEditorEffect
    data class EditorClosed(
        val percent: Int,
        val reason: PlaybackSubtitleScaleEditorCloseReason,
    ) : PlaybackSubtitleScaleEditorEffect
}
