/*
 * Builds an evidence report for one matrix row by scoring the samples and the optional image and
 * subtitle evidence against the row's expectation, then copying the row's plans beside that
 * assessment.
 */
package com.quanebex.visink.core.player

object StrictPlaybackEvidenceReporter {
    fun evaluate(
        row: StrictPlaybackMatrixRow,
        run: StrictPlaybackEvidenceRun,
        samples: List<StrictPlaybackSample>,
        imageEvidence: StrictPlaybackImageEvidence?,
        subtitleEvidence: StrictPlaybackSubtitleEvidence?
    ): StrictPlaybackEvidenceReport {
        // A run from another row, item or server throws IllegalArgumentException before any
        // evaluation happens.
        require(run.matrixRowId == row.id)
        require(run.itemId == row.itemId)
        require(run.server == row.server)

        val assessment = StrictPlaybackQualityEvaluator.evaluate(
            row.expectation,
            samples,
            imageEvidence,
            subtitleEvidence
        )
        // The report's constructor still rejects an empty samples list.
        return StrictPlaybackEvidenceReport(
            run = run,
            expectation = row.expectation,
            picturePlan = row.picturePlan,
            audioPlan = row.audioPlan,
            subtitlePlan = row.subtitlePlan,
            samples = samples,
            imageEvidence = imageEvidence,
            subtitleEvidence = subtitleEvidence,
            assessment = assessment
        )
    }
}
