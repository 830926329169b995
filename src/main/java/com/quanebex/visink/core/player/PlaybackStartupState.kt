/*
 * The coordinator's snapshot, in which all flags start false and the payload starts null.
 */
package com.quanebex.visink.core.player

data class PlaybackStartupState(
    val launchStarted: Boolean = false,
    val launchPayload: PlaybackLaunchPayload? = null,
    val requestReady: Boolean = false,
    val resolveInFlight: Boolean = false,
)
