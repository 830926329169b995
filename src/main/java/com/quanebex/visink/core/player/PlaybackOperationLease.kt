/*
 * Identifies one begun operation by its generation and its kind.
 */
package com.quanebex.visink.core.player

data class PlaybackOperationLease(
    val generation: Long,
    val kind: PlaybackOperationKind,
)
