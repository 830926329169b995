/*
 * Inputs that the lifecycle coordinator's send method accepts, each carrying the position or plan
 * it needs.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackLifecycleAction {
    data class PrepareStart(val initialPositionMs: Long) : PlaybackLifecycleAction
    data class EnterBackground(val positionMs: Long) : PlaybackLifecycleAction
    data class ScheduleRestart(val plan: PlayerStartPlan) : PlaybackLifecycleAction
    data object Clear : PlaybackLifecycleAction
}
