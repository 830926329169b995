package com.quanebex.visink.core.player

/** The initial start plays immediately; a start after backgrounding stays paused. */
object PlayerLifecyclePolicy {
    fun initial(startPositionMs: Long): PlayerStartPlan =
        PlayerStartPlan(positionMs = startPositionMs.coerceAtLeast(0L), playWhenReady = true)

    fun afterBackground(positionMs: Long): PlayerStartPlan =
        PlayerStartPlan(positionMs = positionMs.coerceAtLeast(0L), playWhenReady = false)
}
