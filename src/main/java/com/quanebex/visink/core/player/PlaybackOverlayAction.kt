/*
 * Lists the commands that PlaybackOverlayCoordinator.send accepts: open a primary panel tab or
 * media info, open or close a secondary overlay, or close or clear layers.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackOverlayAction {
    data class OpenPanel(
        val tab: PlaybackPanelTab,
    ) : PlaybackOverlayAction

    data object OpenMediaInfo : PlaybackOverlayAction

    data class OpenSecondary(
        val overlay: PlaybackSecondaryOverlay,
    ) : PlaybackOverlayAction

    data object CloseSecondary : PlaybackOverlayAction

    data object ClosePrimary : PlaybackOverlayAction

    /**
     * Closes the secondary if one is showing, otherwise the primary.
     */
    data object CloseTop : PlaybackOverlayAction

    data object Clear : PlaybackOverlayAction
}
