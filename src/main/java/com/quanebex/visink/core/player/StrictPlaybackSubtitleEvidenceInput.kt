/*
 * Holds two optional subtitle observations, one for cue and one for noCue.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackSubtitleEvidenceInput(
    val cue: StrictPlaybackSubtitleObservation?,
    val noCue: StrictPlaybackSubtitleObservation?,
)
