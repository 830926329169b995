/*
 * Result of a rate request: no change, a rate to apply, or the rejected requested rate.
 */
package com.quanebex.visink.core.player

sealed interface PlaybackRateAction {
    data object NoOp : PlaybackRateAction

    data class Apply(val rate: Float) : PlaybackRateAction

    data class Rejected(val requestedRate: Float) : PlaybackRateAction
}
