/*
 * Turns lifecycle actions into a pending start plan and an effect: backgrounding or a scheduled
 * restart stores a plan, and the next PrepareStart consumes it. Every action replaces the whole
 * state, so only the latest stored plan survives.
 */
package com.quanebex.visink.core.player

class PlaybackLifecycleCoordinator {
    var state: PlaybackLifecycleState = PlaybackLifecycleState()
        private set

    fun send(action: PlaybackLifecycleAction): PlaybackLifecycleEffect {
        when (action) {
            is PlaybackLifecycleAction.PrepareStart -> {
                // A stored plan wins over the initial position; the plan is returned and state is
                // reset, so a second PrepareStart falls back to the initial position.
                val currentPlan = state.pendingStartPlan ?: PlayerLifecyclePolicy.initial(action.initialPositionMs)
                state = PlaybackLifecycleState()
                return PlaybackLifecycleEffect.StartPrepared(currentPlan)
            }

            is PlaybackLifecycleAction.EnterBackground -> {
                state = PlaybackLifecycleState(
                    pendingStartPlan = PlayerLifecyclePolicy.afterBackground(action.positionMs)
                )
                return PlaybackLifecycleEffect.None
            }

            is PlaybackLifecycleAction.ScheduleRestart -> {
                // Negative positions are clamped, so a plan at -500 ms is stored at 0.
                state = PlaybackLifecycleState(
                    pendingStartPlan = action.plan.copy(positionMs = action.plan.positionMs.coerceAtLeast(0L))
                )
                return PlaybackLifecycleEffect.None
            }

            PlaybackLifecycleAction.Clear -> {
                state = PlaybackLifecycleState()
                return PlaybackLifecycleEffect.None
            }
        }
    }
}
