/*
 * Gathers one analysis per planned sample and folds them into a playback image evidence summary.
 * record fingerprints a captured frame and, when the reference set has a sample for the same
 * planned millisecond, keeps the reference candidate closest by hash distance. markUnavailable
 * stores why a sample could not be captured. All three methods are synchronized on the instance
 * and share the two maps, so captures may arrive from another thread, and evidence reflects only
 * what has been recorded so far.
 */
package com.quanebex.visink.core.player

class StrictPlaybackPictureEvidenceAccumulator(
    private val plan: StrictPlaybackPicturePlan,
    private val references: StrictPlaybackPictureReferenceSet?,
) {
    /**
     * Keyed by sample index; the first record for an index wins and later ones are ignored.
     */
    private val captured = linkedMapOf<Int, StrictPlaybackPictureSampleAnalysis>()
    private val unavailable = linkedMapOf<Int, String>()

    @Synchronized
    fun record(sampleIndex: Int, capturedPositionMs: Long, frame: StrictPlaybackPictureFrame) {
        require(sampleIndex in plan.sampleSeconds.indices)
        require(capturedPositionMs >= 0L)
        if (captured.containsKey(sampleIndex)) return

        val plannedPositionMs = plan.sampleSeconds[sampleIndex].secondsToMillis()
        val actualFingerprint = StrictPlaybackPictureAnalyzer.fingerprint(frame)
        // A reference is used only when its target matches the planned time exactly in whole
        // milliseconds; for example, a planned 12.5 s needs a target of 12500 ms.
        val reference = references
            ?.sample(sampleIndex)
            ?.takeIf { it.targetPositionMs == plannedPositionMs }
        // Picks the candidate with the smallest bit distance, taking the first one on ties. With
        // no reference or no candidates, both the distance and the reference fingerprint stay
        // null.
        val bestReferenceMatch = reference?.candidates.orEmpty()
            .map { candidate ->
                candidate to StrictPlaybackPictureAnalyzer.hashDistance(
                    actualFingerprint.dHash,
                    candidate.dHash,
                )
            }
            .minByOrNull { it.second }

        captured[sampleIndex] = StrictPlaybackPictureSampleAnalysis(
            sampleIndex = sampleIndex,
            plannedPositionMs = plannedPositionMs,
            capturedPositionMs = capturedPositionMs,
            fingerprint = actualFingerprint,
            identityDistance = bestReferenceMatch?.second,
            referenceFingerprint = bestReferenceMatch?.first,
        )
    }

    @Synchronized
    fun markUnavailable(sampleIndex: Int, reason: String) {
        require(sampleIndex in plan.sampleSeconds.indices)
        // Once a sample is captured, any reason is ignored; calls made before that overwrite each
        // other.
        if (sampleIndex !in captured) {
            unavailable[sampleIndex] = reason.trim().ifEmpty { "capture_unavailable" }
        }
    }

    @Synchronized
    fun evidence(): StrictPlaybackImageEvidence {
        val reasons = mutableListOf<String>()
        references?.unavailableReason?.let(reasons::add)
        val samples = mutableListOf<StrictPlaybackPictureSampleAnalysis>()

        plan.sampleSeconds.indices.forEach { sampleIndex ->
            val sample = captured[sampleIndex]
            if (sample == null) {
                // Sample labels in reasons are 1-based, and an explicit unavailable reason
                // replaces the generic missing one.
                reasons += unavailable[sampleIndex] ?: "sample_${sampleIndex + 1}_capture_missing"
                return@forEach
            }
            if (sample.identityDistance == null) {
                reasons += "sample_${sampleIndex + 1}_reference_missing"
            }
            samples += sample
        }

        // A null distance never counts as a match.
        val identityMatches = samples.count { sample ->
            sample.identityDistance?.let { it <= plan.maxIdentityDistance } == true
        }
        val qualityPasses = samples.count { sample ->
            sample.fingerprint.blackRatio <= plan.maxBlackRatio &&
                sample.fingerprint.lumaStdDev >= plan.minLumaStdDev
        }
        // Pairs are neighbours in the captured list, so a missing sample makes its two neighbours
        // a pair. A pair counts as frozen when the captured hashes differ in under 0.5% of bits
        // (at most 3 of 768) while their references differ in over 4% (at least 31). Pairs without
        // both references never count.
        val unexpectedFreezes = samples.zipWithNext().count { (previous, current) ->
            val playbackDistance = StrictPlaybackPictureAnalyzer.hashDistance(
                previous.fingerprint.dHash,
                current.fingerprint.dHash,
            )
            val previousReference = previous.referenceFingerprint
            val currentReference = current.referenceFingerprint
            val referenceDistance = if (previousReference != null && currentReference != null) {
                StrictPlaybackPictureAnalyzer.hashDistance(
                    previousReference.dHash,
                    currentReference.dHash,
                )
            } else {
                null
            }
            playbackDistance < UNEXPECTED_FREEZE_ACTUAL_DISTANCE &&
                referenceDistance != null &&
                referenceDistance > UNEXPECTED_FREEZE_REFERENCE_DISTANCE
        }

        return StrictPlaybackImageEvidence(
            capturedSamples = samples.size,
            nonBlackSamples = qualityPasses,
            identityMatches = identityMatches,
            corruptSamples = 0,
            unexpectedFrozenPairs = unexpectedFreezes,
            unavailableReasons = reasons.distinct(),
            samples = samples.map { sample ->
                StrictPlaybackImageSampleEvidence(
                    sampleIndex = sample.sampleIndex,
                    plannedPositionMs = sample.plannedPositionMs,
                    capturedPositionMs = sample.capturedPositionMs,
                    blackRatio = sample.fingerprint.blackRatio,
                    lumaStdDev = sample.fingerprint.lumaStdDev,
                    identityDistance = sample.identityDistance,
                )
            },
        )
    }

    /**
     * Truncates toward zero, so 1.9996 s becomes 1999 ms.
     */
    private fun Double.secondsToMillis(): Long = (this * MILLIS_PER_SECOND).toLong()

    private companion object {
        const val MILLIS_PER_SECOND = 1_000.0
        const val UNEXPECTED_FREEZE_ACTUAL_DISTANCE = 0.005
        const val UNEXPECTED_FREEZE_REFERENCE_DISTANCE = 0.04
    }
}
