/*
 * Results of send; only PrepareStart yields StartPrepared, and every other action yields None.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackLifecycleEffect {
    data class StartPrepared(val plan: PlayerStartPlan) : PlaybackLifecycleEffect
    data object None : PlaybackLifecycleEffect
}
