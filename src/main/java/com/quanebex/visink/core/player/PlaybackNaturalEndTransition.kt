/*
 * Holds the single next-up action for a playback natural-end transition.
 */
package com.quanebex.visink.core.player

internal data class PlaybackNaturalEndTransition(
    val action: PlaybackNextUpAction
)
