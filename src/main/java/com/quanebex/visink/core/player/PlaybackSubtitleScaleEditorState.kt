/*
 * Holds whether the editor is open, the saved percent, a draft that defaults to the saved value,
 * and any save failure.
 */
package com.quanebex.visink.core.player

internal data class PlaybackSubtitleScaleEditorState(
    val route: PlaybackSubtitleScaleEditorRoute = PlaybackSubtitleScaleEditorRoute.Closed,
    val persistedPercent: Int = PlaybackSubtitleScalePolicy.DEFAULT_PERCENT,
    val draftPercent: Int = persistedPercent,
    val failure: SettingsPersistenceFailure? = null,
) {
    val isOpen: Boolean
        get() = route == PlaybackSubtitleScaleEditorRoute.Open
}
