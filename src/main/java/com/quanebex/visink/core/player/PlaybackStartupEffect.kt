/*
 * Returned by send: LaunchStarted or ResolveStarted names a step to begin, otherwise None.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackStartupEffect {
    data object None : PlaybackStartupEffect

    data object LaunchStarted : PlaybackStartupEffect

    data object ResolveStarted : PlaybackStartupEffect
}
