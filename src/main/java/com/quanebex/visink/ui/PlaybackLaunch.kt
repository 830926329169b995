/*
 * Carries a resolved PlaybackRequest from the view model's pendingPlayback to the UI.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.player.PlaybackRequest

data class PlaybackLaunch(
    val request: PlaybackRequest,
)
