/*
 * Lists the mutually exclusive primary overlays: none, a panel open on a given tab, or media info.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackPrimaryOverlay {
    data object Closed : PlaybackPrimaryOverlay

    data class Panel(
        val tab: PlaybackPanelTab,
    ) : PlaybackPrimaryOverlay

    data object MediaInfo : PlaybackPrimaryOverlay
}
