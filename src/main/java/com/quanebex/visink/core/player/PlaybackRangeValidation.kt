/*
 * Validation outcome: accepted, or rejected with a reason and a flag for invalidating reusable
 * spans.
 */
package com.quanebex.visink.core.player

sealed class PlaybackRangeValidation {
    data object Accepted : PlaybackRangeValidation()

    data class Rejected(
        val reason: PlaybackRangeRejectionReason,
        val invalidateReusableSpans: Boolean,
    ) : PlaybackRangeValidation()
}
