/*
 * Tracks playback startup as a small state machine: callers pass actions to send, which replaces
 * the immutable state with a copy and returns an effect saying whether a launch or resolve should
 * actually begin. Launch happens at most once per coordinator, and a resolve starts only after
 * launch while no request is ready and none is in flight. Example: BeginLaunch gives
 * LaunchStarted, then BeginResolve gives ResolveStarted, and a repeated BeginResolve gives None;
 * after InitialResolveFailed, another BeginResolve starts again.
 */
package com.quanebex.visink.core.player

class PlaybackStartupCoordinator {
    /**
     * Callers can read this, but only send changes it.
     */
    var state: PlaybackStartupState = PlaybackStartupState()
        private set

    fun send(action: PlaybackStartupAction): PlaybackStartupEffect =
        when (action) {
            is PlaybackStartupAction.BeginLaunch -> beginLaunch(action.launchPayload)
            PlaybackStartupAction.BeginResolve -> beginResolve()
            PlaybackStartupAction.RequestAccepted -> {
                state =
                    state.copy(
                        requestReady = true,
                        resolveInFlight = false,
                    )
                PlaybackStartupEffect.None
            }
            PlaybackStartupAction.InitialResolveFailed -> {
                state =
                    state.copy(
                        requestReady = false,
                        resolveInFlight = false,
                    )
                PlaybackStartupEffect.None
            }
            is PlaybackStartupAction.StartupTimedOut -> {
                state =
                    state.copy(
                        requestReady = action.requestAvailable,
                        resolveInFlight = false,
                    )
                PlaybackStartupEffect.None
            }
            // Clears only the in-flight flag and leaves requestReady as it was.
            PlaybackStartupAction.CancelResolve -> {
                state =
                    state.copy(
                        resolveInFlight = false,
                    )
                PlaybackStartupEffect.None
            }
        }

    private fun beginLaunch(launchPayload: PlaybackLaunchPayload?): PlaybackStartupEffect {
        // Later launches are ignored and keep the first payload.
        if (state.launchStarted) return PlaybackStartupEffect.None
        state =
            state.copy(
                launchStarted = true,
                launchPayload = launchPayload,
            )
        return PlaybackStartupEffect.LaunchStarted
    }

    private fun beginResolve(): PlaybackStartupEffect {
        if (!state.launchStarted || state.requestReady || state.resolveInFlight) {
            return PlaybackStartupEffect.None
        }
        state =
            state.copy(
                resolveInFlight = true,
            )
        return PlaybackStartupEffect.ResolveStarted
    }
}
