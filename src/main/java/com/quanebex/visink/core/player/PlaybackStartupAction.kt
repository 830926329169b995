/*
 * Inputs the startup coordinator accepts; each case is one event passed to its send.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackStartupAction {
    data object BeginResolve : PlaybackStartupAction

    data object CancelResolve : PlaybackStartupAction

    data class BeginLaunch(
        val launchPayload: PlaybackLaunchPayload?,
    ) : PlaybackStartupAction

    data object RequestAccepted : PlaybackStartupAction

    data object InitialResolveFailed : PlaybackStartupAction

    /**
     * When startup times out, requestAvailable becomes the state's requestReady flag.
     */
    data class StartupTimedOut(
        val requestAvailable: Boolean,
    ) : PlaybackStartupAction
}
