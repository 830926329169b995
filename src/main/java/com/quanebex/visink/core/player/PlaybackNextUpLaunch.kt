/*
 * Pairs a next-up item with the generation number it was launched under.
 */
package com.quanebex.visink.core.player

data class PlaybackNextUpLaunch(
    val generation: Long,
    val item: PlaybackNextUpItem,
)
