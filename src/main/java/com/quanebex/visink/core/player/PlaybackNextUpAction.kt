/*
 * Outcomes the next-up coordinator hands back to its caller: wait, draw or hide the card, launch
 * an item, recover an early end, or close the player.
 */
package com.quanebex.visink.core.player

internal sealed interface PlaybackNextUpAction {
    data object WaitForCandidate : PlaybackNextUpAction
    data class Render(val presentation: PlaybackNextUpPresentation) : PlaybackNextUpAction
    data object Hide : PlaybackNextUpAction
    data class Advance(val launch: PlaybackNextUpLaunch) : PlaybackNextUpAction
    data object RecoverEarlyEnd : PlaybackNextUpAction
    data object FinishPlayer : PlaybackNextUpAction
}
