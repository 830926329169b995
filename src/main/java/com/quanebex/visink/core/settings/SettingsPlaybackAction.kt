/*
 * Lists every command that SettingsPlaybackCoordinator.send handles: opening or closing the
 * screen, and single-field edits to the playback preferences, which the coordinator saves as soon
 * as they are sent.
 */
package com.quanebex.visink.core.settings

import com.quanebex.visink.core.player.BitrateCap

sealed interface SettingsPlaybackAction {
    data object Open : SettingsPlaybackAction
    data object Close : SettingsPlaybackAction
    data object CycleBitrateCap : SettingsPlaybackAction
    data class SelectBitrateCap(val cap: BitrateCap) : SettingsPlaybackAction
    data object ToggleHardwareDecode : SettingsPlaybackAction
    data object ToggleDirectPlay : SettingsPlaybackAction
    data object ToggleSkipIntro : SettingsPlaybackAction
    data object ToggleSkipOutro : SettingsPlaybackAction
    data object ToggleAutoPlayNext : SettingsPlaybackAction
    data object ToggleResumePlayback : SettingsPlaybackAction
    data object ToggleEpisodePreview : SettingsPlaybackAction
    /**
     * The value is not range-checked here; the coordinator passes the edited preferences through
     * sanitized() before saving them.
     */
    data class SetSeekStepMs(val value: Long) : SettingsPlaybackAction
    data class SetSubtitleScalePercent(val value: Int) : SettingsPlaybackAction
}
