/*
 * Immutable record joining one playback run with its row's expectation and plans, the gathered
 * samples and evidence, and the resulting assessment.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackEvidenceReport(
    val run: StrictPlaybackEvidenceRun,
    val expectation: StrictPlaybackExpectation,
    val picturePlan: StrictPlaybackPicturePlan,
    val audioPlan: StrictPlaybackAudioPlan?,
    val subtitlePlan: StrictPlaybackSubtitlePlan?,
    val samples: List<StrictPlaybackSample>,
    val imageEvidence: StrictPlaybackImageEvidence?,
    val subtitleEvidence: StrictPlaybackSubtitleEvidence?,
    val assessment: StrictPlaybackAssessment
) {
    init {
        // A report needs at least one sample; an empty list throws IllegalArgumentException.
        require(samples.isNotEmpty())
    }
}
