/*
 * Bundles one strict playback result with the list of checks reported alongside it.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackAssessment(
    val result: StrictPlaybackResult,
    val checks: List<StrictPlaybackCheck>,
)
