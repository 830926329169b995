/*
 * Contract for turning a subtitle plan and its observations into evidence.
 */
package com.quanebex.visink.core.player

interface StrictPlaybackSubtitleEvidenceAnalyzer {
    fun analyze(plan: StrictPlaybackSubtitlePlan, input: StrictPlaybackSubtitleEvidenceInput): StrictPlaybackSubtitleEvidence
}
