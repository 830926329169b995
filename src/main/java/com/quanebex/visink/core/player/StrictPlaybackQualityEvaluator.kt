/*
 * Scores one recorded playback run against an expectation, turning timed player samples plus
 * optional picture and subtitle evidence into named checks, each marked Pass, Fail or Incomplete
 * with observed and expected text. evaluate first validates the ordering of the sample sequence
 * and may return early. Otherwise it adds the timing, backend, freeze and buffering checks, then
 * passes the same mutable check list to the video, image, audio and subtitle helpers in that fixed
 * order. Counter checks take the delta between the first and last sample, and separate per-sample
 * scans reject missing or decreasing values. assessment folds the list into one result in which
 * any Fail outranks any Incomplete, and any Incomplete outranks a manual-review requirement.
 */
package com.quanebex.visink.core.player

import java.util.Locale

/**
 * Declares no fields, so each evaluate call builds and returns its own check list.
 */
internal object StrictPlaybackQualityEvaluator {
    /**
     * Samples are read in list order, and the checks are appended in a fixed order, so the same
     * input always yields the same check sequence.
     */
    fun evaluate(
        expectation: StrictPlaybackExpectation,
        samples: List<StrictPlaybackSample>,
        imageEvidence: StrictPlaybackImageEvidence?,
        subtitleEvidence: StrictPlaybackSubtitleEvidence?,
    ): StrictPlaybackAssessment {
        val checks = mutableListOf<StrictPlaybackCheck>()
        // Fewer than two samples give no interval to measure. The single Incomplete check returned
        // here makes the overall result Incomplete.
        if (samples.size < 2) {
            checks += incomplete("sample_sequence", "${samples.size} samples", ">=2 ordered samples")
            return assessment(expectation, checks)
        }

        // Equal timestamps fail this test. Because the clock must strictly increase, the elapsedMs
        // computed later is positive and can safely serve as the divisor of clockRatio.
        val hasMonotonicClock = samples.zipWithNext().all { (previous, current) ->
            current.elapsedRealtimeMs > previous.elapsedRealtimeMs
        }
        if (!hasMonotonicClock) {
            checks += failed(
                "sample_sequence",
                "non-monotonic elapsedRealtimeMs",
                "strictly increasing elapsedRealtimeMs",
            )
            // Returns with only this Fail, so no later check ever works with a zero or negative
            // elapsed time.
            return assessment(expectation, checks)
        }
        checks += passed("sample_sequence", "${samples.size} ordered samples", ">=2 ordered samples")

        // Equal consecutive positions are allowed here, because a paused or frozen picture is
        // measured separately by media_freeze. A backward step fails this check, but evaluation
        // still continues.
        val isMediaMonotonic = samples.zipWithNext().all { (previous, current) ->
            current.mediaPositionMs >= previous.mediaPositionMs
        }
        checks += if (isMediaMonotonic) {
            passed("media_position_sequence", "${samples.size} ordered samples", "non-decreasing media position")
        } else {
            failed("media_position_sequence", "media position moved backward", "non-decreasing media position")
        }

        val first = samples.first()
        val last = samples.last()
        // Walks from the newest sample back, so the most recent non-blank backend name wins. Names
        // that are null or whitespace-only are skipped; for example, backends a, null, " " in
        // capture order yield a.
        val backends = samples.asReversed().mapNotNull { it.backend?.trim()?.takeIf(String::isNotEmpty) }
        val activeBackend = backends.firstOrNull()
        checks += when {
            activeBackend == null -> incomplete("backend", "missing", expectation.expectedBackend)
            activeBackend == expectation.expectedBackend -> passed(
                name = "backend",
                observed = activeBackend,
                expected = expectation.expectedBackend,
            )
            else -> failed("backend", activeBackend, expectation.expectedBackend)
        }

        // Both spans are measured only between the first and last sample, so positions in between
        // do not affect these values.
        val elapsedMs = last.elapsedRealtimeMs - first.elapsedRealtimeMs
        val mediaAdvanceMs = last.mediaPositionMs - first.mediaPositionMs
        // The comparison is inclusive: for example, 10000ms elapsed against a minWatchMs of 10000
        // passes, while 9500 fails.
        checks += if (elapsedMs >= expectation.minWatchMs) {
            passed("watch_duration", "${elapsedMs}ms", ">=${expectation.minWatchMs}ms")
        } else {
            failed("watch_duration", "${elapsedMs}ms", ">=${expectation.minWatchMs}ms")
        }

        // Media time advanced per unit of wall time: 9800ms of media over 10000ms elapsed gives
        // 0.98. The inclusive range and the non-negative advance must both hold, so a net backward
        // move fails even when its ratio would fall inside the range.
        val clockRatio = mediaAdvanceMs.toDouble() / elapsedMs.toDouble()
        checks += if (
            mediaAdvanceMs >= 0 &&
            clockRatio in expectation.minClockRatio..expectation.maxClockRatio
        ) {
            passed(
                "clock_ratio",
                format(clockRatio),
                "${format(expectation.minClockRatio)}..${format(expectation.maxClockRatio)}",
            )
        } else {
            failed(
                "clock_ratio",
                format(clockRatio),
                "${format(expectation.minClockRatio)}..${format(expectation.maxClockRatio)}",
            )
        }

        // The longest run of intervals in which the media position did not advance; see
        // longestFreezeMs.
        val freezeSpanMs = longestFreezeMs(samples)
        checks += if (freezeSpanMs <= expectation.maxStallMs) {
            passed("media_freeze", "${freezeSpanMs}ms", "<=${expectation.maxStallMs}ms")
        } else {
            failed("media_freeze", "${freezeSpanMs}ms", "<=${expectation.maxStallMs}ms")
        }
        // Null when any sample lacks its buffering flag, and that null is reported as Incomplete
        // rather than treated as zero.
        val bufferingSpanMs = longestBufferingMs(samples)
        checks += when {
            bufferingSpanMs == null -> incomplete("buffering_span", "missing", "<=${expectation.maxStallMs}ms")
            bufferingSpanMs <= expectation.maxStallMs -> passed(
                name = "buffering_span",
                observed = "${bufferingSpanMs}ms",
                expected = "<=${expectation.maxStallMs}ms",
            )
            else -> failed("buffering_span", "${bufferingSpanMs}ms", "<=${expectation.maxStallMs}ms")
        }

        // Each helper appends to the shared list in place, so assessment below sees every check
        // the helpers added.
        addVideoChecks(expectation, samples, mediaAdvanceMs, checks)
        addImageChecks(expectation.image, imageEvidence, checks)
        addAudioChecks(expectation.audio, samples, checks)
        addSubtitleChecks(expectation.subtitle, last, subtitleEvidence, checks)
        return assessment(expectation, checks)
    }

    private fun addVideoChecks(
        expectation: StrictPlaybackExpectation,
        samples: List<StrictPlaybackSample>,
        mediaAdvanceMs: Long,
        checks: MutableList<StrictPlaybackCheck>,
    ) {
        val first = samples.first()
        val last = samples.last()
        // Frames that ought to have been shown for the media time advanced; for example, 30fps
        // over a 5000ms advance expects 150 frames. A negative advance is clamped to 0, which
        // makes ratioCheck fail for a non-positive expected count.
        val expectedFrames =
            expectation.sourceFramesPerSecond * (mediaAdvanceMs.coerceAtLeast(0L) / 1_000.0)
        // Each delta is null when either endpoint is missing and -1 when the last value is below
        // the first.
        val decodedFrames = counterDelta(first.decodedVideoFrames, last.decodedVideoFrames)
        val displayedFrames = counterDelta(first.displayedVideoFrames, last.displayedVideoFrames)
        val droppedFrames = counterDelta(first.droppedVideoFrames, last.droppedVideoFrames)

        // A null on any sample, not only the endpoints, yields Incomplete. The missing check runs
        // first, and only then does the per-sample regression scan decide between reporting a
        // reset and computing the ratio.
        checks += when {
            samples.hasMissingCounter { it.decodedVideoFrames } ->
                incomplete("decoded_video_ratio", "missing", "complete monotonic counter")
            samples.hasCounterRegression { it.decodedVideoFrames } ->
                failed("decoded_video_ratio", "counter reset", "monotonic counter")
            else -> ratioCheck("decoded_video_ratio", decodedFrames, expectedFrames, expectation.minDecodedFrameRatio)
        }
        checks += when {
            samples.hasMissingCounter { it.displayedVideoFrames } ->
                incomplete("displayed_video_ratio", "missing", "complete monotonic counter")
            samples.hasCounterRegression { it.displayedVideoFrames } ->
                failed("displayed_video_ratio", "counter reset", "monotonic counter")
            else -> ratioCheck(
                "displayed_video_ratio",
                displayedFrames,
                expectedFrames,
                expectation.minDisplayedFrameRatio,
            )
        }
        checks += when {
            samples.hasMissingCounter { it.droppedVideoFrames } ->
                incomplete("dropped_video_frames", "missing", "complete monotonic counter")
            droppedFrames == null ->
                incomplete("dropped_video_frames", "missing", "<=max(${expectation.maxDroppedFrameAbsolute}, ratio)")
            // The -1 from counterDelta marks a last value below the first, while the regression
            // scan also catches a drop in the middle that later recovered.
            droppedFrames < 0 || samples.hasCounterRegression { it.droppedVideoFrames } ->
                failed("dropped_video_frames", "counter reset", "monotonic counter")
            // Without a displayed count the ratio-based allowance cannot be computed, so the
            // outcome is left Incomplete.
            displayedFrames == null ->
                incomplete("dropped_video_frames", "$droppedFrames frames", "displayed frame count required")
            else -> {
                // The allowance is the larger of the absolute cap and a share of displayed frames.
                // With a cap of 5 and a ratio of 0.01, 1200 displayed frames allow 12 drops and
                // 300 displayed frames allow 5.
                val allowed = maxOf(
                    expectation.maxDroppedFrameAbsolute.toDouble(),
                    displayedFrames * expectation.maxDroppedFrameRatio,
                )
                if (droppedFrames <= allowed) {
                    passed("dropped_video_frames", "$droppedFrames frames", "<=${format(allowed)} frames")
                } else {
                    failed("dropped_video_frames", "$droppedFrames frames", "<=${format(allowed)} frames")
                }
            }
        }
    }

    private fun addImageChecks(
        requirement: StrictPlaybackImageRequirement,
        evidence: StrictPlaybackImageEvidence?,
        checks: MutableList<StrictPlaybackCheck>,
    ) {
        // Each guard returns after adding a single picture_evidence check, so the threshold checks
        // below run only on complete analyzer evidence.
        if (evidence == null) {
            checks += incomplete("picture_evidence", "missing", "analyzer result")
            return
        }
        if (evidence.unavailableReasons.isNotEmpty()) {
            checks += incomplete(
                "picture_evidence",
                evidence.unavailableReasons.joinToString(","),
                "complete analyzer result",
            )
            return
        }
        // Too few captured samples is reported as Incomplete rather than Fail. As a result,
        // picture_samples below is only reached when its threshold already holds.
        if (evidence.capturedSamples < requirement.requiredSamples) {
            checks += incomplete(
                "picture_evidence",
                "${evidence.capturedSamples} captured samples",
                ">=${requirement.requiredSamples} captured samples",
            )
            return
        }
        checks += thresholdCheck(
            "picture_samples",
            evidence.capturedSamples,
            requirement.requiredSamples,
            atLeast = true,
        )
        checks += thresholdCheck(
            "picture_non_black",
            evidence.nonBlackSamples,
            requirement.minNonBlackSamples,
            atLeast = true,
        )
        checks += thresholdCheck(
            "picture_identity",
            evidence.identityMatches,
            requirement.minIdentityMatches,
            atLeast = true,
        )
        // With atLeast set to false, the threshold acts as an inclusive upper bound on bad
        // samples.
        checks += thresholdCheck(
            "picture_corruption",
            evidence.corruptSamples,
            requirement.maxCorruptSamples,
            atLeast = false,
        )
        checks += thresholdCheck(
            "picture_frozen_pairs",
            evidence.unexpectedFrozenPairs,
            requirement.maxUnexpectedFrozenPairs,
            atLeast = false,
        )
    }

    private fun addAudioChecks(
        requirement: StrictPlaybackAudioRequirement?,
        samples: List<StrictPlaybackSample>,
        checks: MutableList<StrictPlaybackCheck>,
    ) {
        // Without an audio requirement no audio checks are added at all, so audio cannot make the
        // result Incomplete.
        requirement ?: return
        val first = samples.first()
        val last = samples.last()
        // Track and format are judged only by the last sample, meaning the selection in effect
        // when the run ended.
        checks += when {
            last.selectedAudioTrackId == null ->
                incomplete("audio_track", "missing", requirement.expectedTrackId)
            last.selectedAudioTrackId == requirement.expectedTrackId ->
                passed("audio_track", last.selectedAudioTrackId, requirement.expectedTrackId)
            else -> failed("audio_track", last.selectedAudioTrackId, requirement.expectedTrackId)
        }
        // A missing channel count or sample rate gives Incomplete; any other mismatch fails.
        checks += exactIntCheck("audio_channels", last.audioChannels, requirement.expectedChannels)
        checks += exactIntCheck("audio_sample_rate", last.audioSampleRateHz, requirement.expectedSampleRateHz)

        val decodedAudio = counterDelta(first.decodedAudioBuffers, last.decodedAudioBuffers)
        val renderedAudio = counterDelta(first.renderedAudioBuffers, last.renderedAudioBuffers)
        val nonSilentAudio = counterDelta(first.nonSilentAudioBuffers, last.nonSilentAudioBuffers)
        val lostAudio = counterDelta(first.lostAudioBuffers, last.lostAudioBuffers)

        // Each counter must be present on every sample and must never decrease.
        // positiveCounterCheck then requires the first-to-last delta to be above zero, so a
        // counter that stayed flat fails.
        checks += when {
            samples.hasMissingCounter { it.decodedAudioBuffers } ->
                incomplete("decoded_audio", "missing", "complete monotonic counter")
            samples.hasCounterRegression { it.decodedAudioBuffers } ->
                failed("decoded_audio", "counter reset", "monotonic counter")
            else -> positiveCounterCheck("decoded_audio", decodedAudio)
        }
        checks += when {
            samples.hasMissingCounter { it.renderedAudioBuffers } ->
                incomplete("rendered_audio", "missing", "complete monotonic counter")
            samples.hasCounterRegression { it.renderedAudioBuffers } ->
                failed("rendered_audio", "counter reset", "monotonic counter")
            else -> positiveCounterCheck("rendered_audio", renderedAudio)
        }
        // Non-silent output is checked only when the requirement asks for it; otherwise no
        // non_silent_audio check appears.
        if (requirement.requireNonSilentOutput) {
            checks += when {
                samples.hasMissingCounter { it.nonSilentAudioBuffers } ->
                    incomplete("non_silent_audio", "missing", "complete monotonic counter")
                samples.hasCounterRegression { it.nonSilentAudioBuffers } ->
                    failed("non_silent_audio", "counter reset", "monotonic counter")
                else -> positiveCounterCheck("non_silent_audio", nonSilentAudio)
            }
        }
        checks += when {
            samples.hasMissingCounter { it.lostAudioBuffers } ->
                incomplete("lost_audio", "missing", "complete monotonic counter")
            lostAudio == null ->
                incomplete("lost_audio", "missing", "<=max(${requirement.maxLostBufferAbsolute}, ratio)")
            lostAudio < 0 || samples.hasCounterRegression { it.lostAudioBuffers } ->
                failed("lost_audio", "counter reset", "monotonic counter")
            renderedAudio == null ->
                incomplete("lost_audio", "$lostAudio buffers", "rendered audio count required")
            else -> {
                // Same allowance rule as for dropped frames: for example, a cap of 2 and a ratio
                // of 0.005 over 1000 rendered buffers allow 5 lost buffers.
                val allowed = maxOf(
                    requirement.maxLostBufferAbsolute.toDouble(),
                    renderedAudio * requirement.maxLostBufferRatio,
                )
                if (lostAudio <= allowed) {
                    passed("lost_audio", "$lostAudio buffers", "<=${format(allowed)} buffers")
                } else {
                    failed("lost_audio", "$lostAudio buffers", "<=${format(allowed)} buffers")
                }
            }
        }
    }

    private fun addSubtitleChecks(
        requirement: StrictPlaybackSubtitleRequirement?,
        last: StrictPlaybackSample,
        evidence: StrictPlaybackSubtitleEvidence?,
        checks: MutableList<StrictPlaybackCheck>,
    ) {
        // Without a subtitle requirement no subtitle checks are added at all.
        requirement ?: return
        checks += when {
            last.selectedSubtitleTrackId == null ->
                incomplete("subtitle_track", "missing", requirement.expectedTrackId)
            last.selectedSubtitleTrackId == requirement.expectedTrackId ->
                passed("subtitle_track", last.selectedSubtitleTrackId, requirement.expectedTrackId)
            else -> failed("subtitle_track", last.selectedSubtitleTrackId, requirement.expectedTrackId)
        }
        // The track check above is always added first, so a missing or partial evidence result
        // still reports the selected track.
        if (evidence == null) {
            checks += incomplete("subtitle_evidence", "missing", "cue and no-cue result")
            return
        }
        if (evidence.unavailableReasons.isNotEmpty()) {
            checks += incomplete(
                "subtitle_evidence",
                evidence.unavailableReasons.joinToString(","),
                "cue and no-cue result",
            )
            return
        }
        // A null value from the evidence becomes Incomplete through nullableBooleanCheck; a false
        // value fails.
        checks += nullableBooleanCheck("subtitle_cue", evidence.cueRendered, true)
        checks += nullableBooleanCheck("subtitle_not_stale", evidence.noCueClear, true)
    }

    private fun assessment(
        expectation: StrictPlaybackExpectation,
        checks: List<StrictPlaybackCheck>,
    ): StrictPlaybackAssessment {
        // The precedence is Fail, then Incomplete, then manual review. For example, one Fail among
        // many Incomplete checks gives Fail.
        val result = when {
            checks.any { it.status == StrictPlaybackCheckStatus.Fail } -> StrictPlaybackResult.Fail
            checks.any { it.status == StrictPlaybackCheckStatus.Incomplete } ->
                StrictPlaybackResult.Incomplete
            // Even when every automated check passes, listed manual boundaries lower the outcome
            // to ManualRequired instead of StrictPass.
            expectation.manualBoundaries.isNotEmpty() -> StrictPlaybackResult.ManualRequired
            else -> StrictPlaybackResult.StrictPass
        }
        return StrictPlaybackAssessment(result, checks)
    }

    private fun ratioCheck(
        name: String,
        actual: Long?,
        expectedFrames: Double,
        minimum: Double,
    ): StrictPlaybackCheck {
        if (actual == null) return incomplete(name, "missing", ">=${format(minimum)}")
        // A zero or negative expected count cannot serve as a divisor, so the check fails instead
        // of producing an infinite or NaN ratio.
        if (expectedFrames <= 0.0) return failed(name, "$actual frames", "positive expected frame count")
        // For example, 140 frames against 150 expected gives 0.933, which passes a minimum of 0.9.
        // The comparison is inclusive.
        val ratio = actual / expectedFrames
        return if (ratio >= minimum) {
            passed(name, format(ratio), ">=${format(minimum)}")
        } else {
            failed(name, format(ratio), ">=${format(minimum)}")
        }
    }

    private fun thresholdCheck(
        name: String,
        actual: Int,
        threshold: Int,
        atLeast: Boolean,
    ): StrictPlaybackCheck {
        // Both directions are inclusive, so a value exactly equal to the threshold passes either
        // way.
        val passed = if (atLeast) actual >= threshold else actual <= threshold
        val comparison = if (atLeast) ">=$threshold" else "<=$threshold"
        return if (passed) {
            passed(name, "$actual", comparison)
        } else {
            failed(name, "$actual", comparison)
        }
    }

    private fun exactIntCheck(name: String, actual: Int?, expected: Int): StrictPlaybackCheck =
        when {
            actual == null -> incomplete(name, "missing", "$expected")
            actual == expected -> passed(name, "$actual", "$expected")
            else -> failed(name, "$actual", "$expected")
        }

    private fun positiveCounterCheck(name: String, actual: Long?): StrictPlaybackCheck =
        when {
            actual == null -> incomplete(name, "missing", ">0")
            actual > 0L -> passed(name, "$actual", ">0")
            else -> failed(name, "$actual", ">0")
        }

    private fun booleanCheck(name: String, actual: Boolean, expected: Boolean): StrictPlaybackCheck =
        if (actual == expected) {
            passed(name, actual.toString(), expected.toString())
        } else {
            failed(name, actual.toString(), expected.toString())
        }

    private fun nullableBooleanCheck(
        name: String,
        actual: Boolean?,
        expected: Boolean,
    ): StrictPlaybackCheck =
        if (actual == null) {
            incomplete(name, "missing", expected.toString())
        } else {
            booleanCheck(name, actual, expected)
        }

    /**
     * Compares only the endpoints. The -1 sentinel marks a backward counter, and drops between the
     * endpoints are left for hasCounterRegression to find.
     */
    private fun counterDelta(first: Long?, last: Long?): Long? =
        if (first == null || last == null) null else if (last < first) -1L else last - first

    /**
     * Nulls are dropped before pairing, so a decrease across a gap between non-null values is
     * still caught.
     */
    private fun List<StrictPlaybackSample>.hasCounterRegression(
        selector: (StrictPlaybackSample) -> Long?,
    ): Boolean = mapNotNull(selector).zipWithNext().any { (previous, current) -> current < previous }

    private fun List<StrictPlaybackSample>.hasMissingCounter(
        selector: (StrictPlaybackSample) -> Long?,
    ): Boolean = any { selector(it) == null }

    /**
     * Adds up elapsed time over consecutive intervals in which the position did not advance, and
     * resets when it moves forward. For example, positions 0, 0, 0, 100 at times 0, 500, 1000,
     * 1500 give 1000ms.
     */
    private fun longestFreezeMs(samples: List<StrictPlaybackSample>): Long {
        var longest = 0L
        var current = 0L
        samples.zipWithNext { previous, sample ->
            val elapsedMs = sample.elapsedRealtimeMs - previous.elapsedRealtimeMs
            if (sample.mediaPositionMs <= previous.mediaPositionMs) {
                current += elapsedMs
                longest = maxOf(longest, current)
            } else {
                current = 0L
            }
        }
        return longest
    }

    /**
     * An interval counts as buffering if either of its endpoints is buffering. For example, flags
     * false, true, false at 0, 400, 900 give 900ms, because both intervals touch the buffering
     * sample.
     */
    private fun longestBufferingMs(samples: List<StrictPlaybackSample>): Long? {
        if (samples.any { it.isBuffering == null }) return null
        var longest = 0L
        var current = 0L
        samples.zipWithNext { previous, sample ->
            val elapsedMs = sample.elapsedRealtimeMs - previous.elapsedRealtimeMs
            if (previous.isBuffering == true || sample.isBuffering == true) {
                current += elapsedMs
                longest = maxOf(longest, current)
            } else {
                current = 0L
            }
        }
        return longest
    }

    private fun passed(name: String, observed: String, expected: String): StrictPlaybackCheck =
        StrictPlaybackCheck(
            name = name,
            status = StrictPlaybackCheckStatus.Pass,
            observed = observed,
            expected = expected,
        )

    private fun failed(name: String, observed: String, expected: String): StrictPlaybackCheck =
        StrictPlaybackCheck(
            name = name,
            status = StrictPlaybackCheckStatus.Fail,
            observed = observed,
            expected = expected,
        )

    private fun incomplete(name: String, observed: String, expected: String): StrictPlaybackCheck =
        StrictPlaybackCheck(
            name = name,
            status = StrictPlaybackCheckStatus.Incomplete,
            observed = observed,
            expected = expected,
        )

    /**
     * Locale.ROOT keeps a dot as the decimal separator on every device, with three decimals, so
     * report text stays consistent.
     */
    private fun format(value: Double): String = String.format(Locale.ROOT, "%.3f", value)
}
