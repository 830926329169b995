/*
 * Holds at most one plan awaiting the next PrepareStart; null means none.
 */
package com.quanebex.visink.core.player

data class PlaybackLifecycleState(
    val pendingStartPlan: PlayerStartPlan? = null
)
