/*
 * Two actions: recover in the same mode under a lease, or show a terminal error with its reason
 * and a budget-exhausted flag.
 */
package com.quanebex.visink.core.player

internal sealed interface PlaybackHealthAction {
    data class RecoverSameMode(
        val lease: PlaybackHealthRecoveryLease,
    ) : PlaybackHealthAction

    data class ShowTerminalError(
        val reason: PlaybackHealthRecoveryReason,
        val budgetExhausted: Boolean,
    ) : PlaybackHealthAction
}
