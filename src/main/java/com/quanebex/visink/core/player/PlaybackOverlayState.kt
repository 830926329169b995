/*
 * All derived flags read only the primary overlay. A null secondary means no secondary overlay is
 * shown.
 */
package com.quanebex.visink.core.player

/**
 * 播放器覆盖层的状态快照。
 */
data class PlaybackOverlayState(
    val primary: PlaybackPrimaryOverlay = PlaybackPrimaryOverlay.Closed,
    val secondary: PlaybackSecondaryOverlay? = null,
) {
    /**
     * Null unless primary is a Panel.
     */
    val activePanelTab: PlaybackPanelTab?
        get() = (primary as? PlaybackPrimaryOverlay.Panel)?.tab

    val isPanelVisible: Boolean
        get() = primary is PlaybackPrimaryOverlay.Panel

    val isMediaInfoVisible: Boolean
        get() = primary == PlaybackPrimaryOverlay.MediaInfo
}
