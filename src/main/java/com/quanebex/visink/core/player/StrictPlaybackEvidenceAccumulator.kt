/*
 * Gathers playback samples for one QA run and evaluates them, with optional picture and subtitle
 * evidence, into a report through StrictPlaybackEvidenceReporter, tagging it with the run row's
 * id, item, server and start time.
 */
package com.quanebex.visink.core.player

class StrictPlaybackEvidenceAccumulator(
    private val run: StrictPlaybackQaRun,
) {
    private val observedSamples = mutableListOf<StrictPlaybackSample>()

    fun append(samples: Collection<StrictPlaybackSample>) {
        observedSamples += samples
    }

    fun reportOrNull(
        imageEvidence: StrictPlaybackImageEvidence? = null,
        subtitleEvidence: StrictPlaybackSubtitleEvidence? = null,
    ): StrictPlaybackEvidenceReport? {
        // With no samples there is nothing to evaluate, so callers get null rather than a report.
        if (observedSamples.isEmpty()) return null
        return StrictPlaybackEvidenceReporter.evaluate(
            row = run.row,
            run = StrictPlaybackEvidenceRun(
                matrixRowId = run.row.id,
                itemId = run.row.itemId,
                server = run.row.server,
                startedAtEpochMs = run.startedAtEpochMs,
            ),
            samples = observedSamples.toList(),
            imageEvidence = imageEvidence,
            subtitleEvidence = subtitleEvidence,
        )
    }
}
