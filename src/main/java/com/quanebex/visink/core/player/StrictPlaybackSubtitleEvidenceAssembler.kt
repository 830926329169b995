/*
 * Builds subtitle evidence by using cue and no-cue observations only when their method matches the
 * plan's reference mode, and records a reason code for each side that is absent, mismatched or has
 * no result.
 */
package com.quanebex.visink.core.player

object StrictPlaybackSubtitleEvidenceAssembler : StrictPlaybackSubtitleEvidenceAnalyzer {
    override fun analyze(
        plan: StrictPlaybackSubtitlePlan,
        input: StrictPlaybackSubtitleEvidenceInput,
    ): StrictPlaybackSubtitleEvidence {
        val unavailable = mutableListOf<String>()
        // Observations only count when taken with the plan's reference method.
        val cueObservation = input.cue?.takeIf { it.method == plan.referenceMode }
        val noCueObservation = input.noCue?.takeIf { it.method == plan.referenceMode }

        // Each side gets at most one reason, checked in order: missing, then method mismatch, then
        // null result.
        if (input.cue == null) unavailable += "cue_observation_missing"
        else if (cueObservation == null) unavailable += "cue_method_mismatch"
        else if (cueObservation.rendered == null) unavailable += "cue_result_missing"

        if (input.noCue == null) unavailable += "no_cue_observation_missing"
        else if (noCueObservation == null) unavailable += "no_cue_method_mismatch"
        else if (noCueObservation.rendered == null) unavailable += "no_cue_result_missing"

        val cueRendered = cueObservation?.rendered
        // noCueClear inverts rendered: a matching no-cue observation that rendered nothing gives
        // true, while a rejected one gives null.
        return StrictPlaybackSubtitleEvidence(
            cueRendered = cueRendered,
            noCueClear = noCueObservation?.rendered?.not(),
            method = plan.referenceMode,
            unavailableReasons = unavailable,
        )
    }
}
