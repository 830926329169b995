/*
 * Actions accepted by PlaybackSubtitleScaleCoordinator.send. AdjustBy carries a signed delta that
 * is added to the draft percent.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackSubtitleScaleEditorAction {
    data object Open : PlaybackSubtitleScaleEditorAction
    data class AdjustBy(val delta: Int) : PlaybackSubtitleScaleEditorAction
    data object Commit : PlaybackSubtitleScaleEditorAction
    data object Cancel : PlaybackSubtitleScaleEditorAction
    data object Close : PlaybackSubtitleScaleEditorAction
}
