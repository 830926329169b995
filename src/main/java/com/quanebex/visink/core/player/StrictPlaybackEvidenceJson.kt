/*
 * Turns a finished strict-playback evidence report into pretty-printed JSON text. Private
 * extension functions map each part of the report to a Gson JsonObject, nested the same way the
 * report nests its plans, samples, evidence and assessment. encode is the only entry point: it
 * builds the whole tree from the top-level report down, then lets the shared Gson instance print
 * it. Optional parts and nullable values become explicit JSON nulls, so each object type always
 * carries the same keys, and enum values are written as fixed lowercase strings.
 */
package com.quanebex.visink.core.player

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal object StrictPlaybackEvidenceJson {
    /**
     * Written as the first key of every report, alongside the key layout built below.
     */
    private const val SCHEMA_VERSION = 1

    /**
     * disableHtmlEscaping keeps characters such as <, > and & literal in strings like subtitle
     * text instead of turning them into Unicode escapes. serializeNulls is needed because without
     * it Gson drops members whose value is JsonNull, which would remove the explicit nulls added
     * throughout this object.
     */
    private val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .serializeNulls()
        .setPrettyPrinting()
        .create()

    /**
     * The trailing newline makes the file end with a line break.
     */
    fun encode(report: StrictPlaybackEvidenceReport): String =
        "${gson.toJson(report.toJsonObject())}\n"

    /**
     * Key order here is the output order: run identity, expectation, plans, raw samples, collected
     * evidence, then the assessment. audio_plan, subtitle_plan, picture_evidence and
     * subtitle_evidence are written as null when the report lacks them, not left out.
     */
    private fun StrictPlaybackEvidenceReport.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("schema_version", SCHEMA_VERSION)
        add("run", run.toJsonObject())
        add("expectation", expectation.toJsonObject())
        add("picture_plan", picturePlan.toJsonObject())
        add("audio_plan", audioPlan?.toJsonObject() ?: JsonNull.INSTANCE)
        add("subtitle_plan", subtitlePlan?.toJsonObject() ?: JsonNull.INSTANCE)
        // Samples keep the report's list order, one object per sample.
        add("samples", JsonArray().apply {
            samples.forEach { add(it.toJsonObject()) }
        })
        add("picture_evidence", imageEvidence?.toJsonObject() ?: JsonNull.INSTANCE)
        add("subtitle_evidence", subtitleEvidence?.toJsonObject() ?: JsonNull.INSTANCE)
        add("assessment", assessment.toJsonObject())
    }

    /**
     * Carries the same row id, item, server and start time that the accumulator copies from the QA
     * run, so a file can be matched back to its matrix row.
     */
    private fun StrictPlaybackEvidenceRun.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("matrix_row_id", matrixRowId)
        addProperty("item_id", itemId)
        addProperty("server", server)
        addProperty("started_at_epoch_ms", startedAtEpochMs)
    }

    /**
     * The image requirement is always nested; the audio and subtitle requirements become null when
     * absent, and manual boundaries are a plain string array.
     */
    private fun StrictPlaybackExpectation.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("expected_backend", expectedBackend)
        addProperty("min_watch_ms", minWatchMs)
        addProperty("min_clock_ratio", minClockRatio)
        addProperty("max_clock_ratio", maxClockRatio)
        addProperty("max_stall_ms", maxStallMs)
        addProperty("source_frames_per_second", sourceFramesPerSecond)
        addProperty("min_decoded_frame_ratio", minDecodedFrameRatio)
        addProperty("min_displayed_frame_ratio", minDisplayedFrameRatio)
        addProperty("max_dropped_frame_ratio", maxDroppedFrameRatio)
        addProperty("max_dropped_frame_absolute", maxDroppedFrameAbsolute)
        add("image", image.toJsonObject())
        add("audio", audio?.toJsonObject() ?: JsonNull.INSTANCE)
        add("subtitle", subtitle?.toJsonObject() ?: JsonNull.INSTANCE)
        add("manual_boundaries", manualBoundaries.toStringJsonArray())
    }

    private fun StrictPlaybackImageRequirement.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("required_samples", requiredSamples)
        addProperty("min_non_black_samples", minNonBlackSamples)
        addProperty("min_identity_matches", minIdentityMatches)
        addProperty("max_corrupt_samples", maxCorruptSamples)
        addProperty("max_unexpected_frozen_pairs", maxUnexpectedFrozenPairs)
    }

    private fun StrictPlaybackAudioRequirement.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("expected_track_id", expectedTrackId)
        addProperty("expected_channels", expectedChannels)
        addProperty("expected_sample_rate_hz", expectedSampleRateHz)
        addProperty("require_non_silent_output", requireNonSilentOutput)
        addProperty("max_lost_buffer_ratio", maxLostBufferRatio)
        addProperty("max_lost_buffer_absolute", maxLostBufferAbsolute)
    }

    private fun StrictPlaybackSubtitleRequirement.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("expected_track_id", expectedTrackId)
    }

    private fun StrictPlaybackPicturePlan.toJsonObject(): JsonObject = JsonObject().apply {
        add("sample_seconds", sampleSeconds.toDoubleJsonArray())
        addProperty("max_identity_distance", maxIdentityDistance)
        addProperty("max_black_ratio", maxBlackRatio)
        addProperty("min_luma_stddev", minLumaStdDev)
        addProperty("max_capture_lag_seconds", maxCaptureLagSeconds)
        addProperty("reference_step_seconds", referenceStepSeconds)
    }

    private fun StrictPlaybackAudioPlan.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("stream_index", streamIndex)
        addNullable("codec", codec)
    }

    /**
     * Nullable plan fields such as codec, cue times, expected text and embedded ordinal are
     * written as null, not omitted.
     */
    private fun StrictPlaybackSubtitlePlan.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("stream_index", streamIndex)
        addNullable("codec", codec)
        addProperty("reference_mode", referenceMode)
        addNullable("cue_seconds", cueSeconds)
        addNullable("no_cue_seconds", noCueSeconds)
        addNullable("expected_text", expectedText)
        add("ocr_languages", ocrLanguages.toStringJsonArray())
        addProperty("ocr_region", ocrRegion)
        addNullable("embedded_ordinal", embeddedOrdinal)
    }

    /**
     * Elapsed realtime and media position are written directly. Every other counter or track field
     * goes through addNullable, so a null value appears as null rather than as zero or a missing
     * key.
     */
    private fun StrictPlaybackSample.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("elapsed_realtime_ms", elapsedRealtimeMs)
        addProperty("media_position_ms", mediaPositionMs)
        addNullable("backend", backend)
        addNullable("is_buffering", isBuffering)
        addNullable("dropped_video_frames", droppedVideoFrames)
        addNullable("decoded_video_frames", decodedVideoFrames)
        addNullable("displayed_video_frames", displayedVideoFrames)
        addNullable("decoded_audio_buffers", decodedAudioBuffers)
        addNullable("rendered_audio_buffers", renderedAudioBuffers)
        addNullable("non_silent_audio_buffers", nonSilentAudioBuffers)
        addNullable("lost_audio_buffers", lostAudioBuffers)
        addNullable("audio_channels", audioChannels)
        addNullable("audio_sample_rate_hz", audioSampleRateHz)
        addNullable("selected_audio_track_id", selectedAudioTrackId)
        addNullable("selected_subtitle_track_id", selectedSubtitleTrackId)
        addNullable("text_track_count", textTrackCount)
        addNullable("cue_event_count", cueEventCount)
    }

    /**
     * Aggregate counts come first, then the unavailable_reasons strings, then one object per image
     * sample in list order.
     */
    private fun StrictPlaybackImageEvidence.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("captured_samples", capturedSamples)
        addProperty("non_black_samples", nonBlackSamples)
        addProperty("identity_matches", identityMatches)
        addProperty("corrupt_samples", corruptSamples)
        addProperty("unexpected_frozen_pairs", unexpectedFrozenPairs)
        add("unavailable_reasons", unavailableReasons.toStringJsonArray())
        add("samples", JsonArray().apply {
            samples.forEach { add(it.toJsonObject()) }
        })
    }

    /**
     * identity_distance is the only nullable field here and becomes null when the value is null.
     */
    private fun StrictPlaybackImageSampleEvidence.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("sample_index", sampleIndex)
        addProperty("planned_position_ms", plannedPositionMs)
        addProperty("captured_position_ms", capturedPositionMs)
        addProperty("black_ratio", blackRatio)
        addProperty("luma_stddev", lumaStdDev)
        addNullable("identity_distance", identityDistance)
    }

    /**
     * Each of the three outcome fields may be null, while unavailable_reasons is always an array,
     * possibly empty.
     */
    private fun StrictPlaybackSubtitleEvidence.toJsonObject(): JsonObject = JsonObject().apply {
        addNullable("cue_rendered", cueRendered)
        addNullable("no_cue_clear", noCueClear)
        addNullable("method", method)
        add("unavailable_reasons", unavailableReasons.toStringJsonArray())
    }

    /**
     * The result and each check status go through toWireValue. Checks keep their list order.
     */
    private fun StrictPlaybackAssessment.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("result", result.toWireValue())
        add("checks", JsonArray().apply {
            checks.forEach { add(it.toJsonObject()) }
        })
    }

    private fun StrictPlaybackCheck.toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("name", name)
        addProperty("status", status.toWireValue())
        addProperty("observed", observed)
        addProperty("expected", expected)
    }

    /**
     * This when is an exhaustive expression, so adding a result constant without a wire string
     * fails to compile instead of writing an unknown value.
     */
    private fun StrictPlaybackResult.toWireValue(): String = when (this) {
        StrictPlaybackResult.StrictPass -> "strict_pass"
        StrictPlaybackResult.ManualRequired -> "manual_required"
        StrictPlaybackResult.Fail -> "fail"
        StrictPlaybackResult.Incomplete -> "incomplete"
    }

    /**
     * Check statuses have no manual_required value; only the overall result can carry it.
     */
    private fun StrictPlaybackCheckStatus.toWireValue(): String = when (this) {
        StrictPlaybackCheckStatus.Pass -> "pass"
        StrictPlaybackCheckStatus.Fail -> "fail"
        StrictPlaybackCheckStatus.Incomplete -> "incomplete"
    }

    /**
     * Shared by manual boundaries, OCR languages and unavailable reasons; an empty input gives an
     * empty array, never null.
     */
    private fun Iterable<String>.toStringJsonArray(): JsonArray = JsonArray().apply {
        forEach { add(it) }
    }

    private fun Iterable<Double>.toDoubleJsonArray(): JsonArray = JsonArray().apply {
        forEach { add(it) }
    }

    /**
     * There is one overload per value type because JsonPrimitive has separate constructors for
     * strings, booleans and numbers. Each writes the primitive when the value is present and an
     * explicit JsonNull otherwise, which serializeNulls then keeps in the output.
     */
    private fun JsonObject.addNullable(name: String, value: String?) {
        add(name, value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
    }

    private fun JsonObject.addNullable(name: String, value: Boolean?) {
        add(name, value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
    }

    private fun JsonObject.addNullable(name: String, value: Long?) {
        add(name, value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
    }

    private fun JsonObject.addNullable(name: String, value: Int?) {
        add(name, value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
    }

    private fun JsonObject.addNullable(name: String, value: Double?) {
        add(name, value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
    }
}
