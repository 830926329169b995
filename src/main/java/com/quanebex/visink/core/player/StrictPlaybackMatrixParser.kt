/*
 * Turns a JSON string into a StrictPlaybackMatrix. parse reads the schema version and passes each
 * element of "rows" to parseRow, which builds the picture, audio and subtitle plans and the
 * expectation from the nested "video", "audio" and "subtitle" objects. The private JsonObject and
 * JsonElement extension helpers do every field lookup. The required helpers reject absent or
 * JSON-null values, and the string ones also reject blank-after-trim values, by throwing
 * IllegalArgumentException through malformed. The object keeps no mutable state. A value of the
 * wrong JSON type fails inside Gson's accessors rather than through malformed.
 */
package com.quanebex.visink.core.player

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Parses the strict playback matrix JSON into rows; any missing or blank required field is rejected. */
internal object StrictPlaybackMatrixParser {
    private const val MILLIS_PER_SECOND = 1_000.0
    /**
     * Only these two names pass the check in parseRow. The match is exact and case-sensitive after
     * requiredString's trim.
     */
    private val ALLOWED_STRICT_BACKENDS = setOf("media3", "libvlc")

    /**
     * A failure in any row aborts the whole parse, so no partial matrix is returned. Rows keep
     * their JSON order.
     */
    fun parse(rawJson: String): StrictPlaybackMatrix {
        val root = JsonParser.parseString(rawJson).asObject("root")
        val schemaVersion = root.requiredInt("schema_version")
        // A null element in rows fails as "missing object row". An empty rows array yields a
        // matrix with no rows.
        val rows = root.requiredArray("rows").map { parseRow(it.asObject("row")) }
        return StrictPlaybackMatrix(schemaVersion, rows)
    }

    private fun parseRow(row: JsonObject): StrictPlaybackMatrixRow {
        val video = row.requiredObject("video")
        // Each entry must be non-null and convertible to a double. The array's size later sets
        // requiredSamples and minNonBlackSamples, so three entries demand three non-black samples.
        val sampleSeconds = video.requiredArray("sample_seconds").map { it.requiredDouble("video.sample_seconds") }
        val audio = row.requiredObject("audio")
        val subtitle = row.requiredObject("subtitle")
        // These flags decide whether stream details are read at all. When a flag is false, fields
        // such as stream_index may be absent and the plan stays null.
        val audioRequired = audio.requiredBoolean("required")
        val subtitleRequired = subtitle.requiredBoolean("required")
        val audioPlan =
            if (audioRequired) StrictPlaybackAudioPlan(audio.requiredInt("stream_index"), audio.optionalString("codec"))
            else null
        val subtitlePlan =
            if (subtitleRequired) {
                StrictPlaybackSubtitlePlan(
                    streamIndex = subtitle.requiredInt("stream_index"),
                    codec = subtitle.optionalString("codec"),
                    referenceMode = subtitle.requiredString("reference_mode"),
                    cueSeconds = subtitle.optionalDouble("cue_seconds"),
                    noCueSeconds = subtitle.optionalDouble("no_cue_seconds"),
                    expectedText = subtitle.optionalString("expected_text"),
                    ocrLanguages = subtitle.optionalStringArray("ocr_languages"),
                    ocrRegion = subtitle.requiredString("ocr_region"),
                    embeddedOrdinal = subtitle.optionalInt("embedded_ordinal"),
                )
            } else null
        // The backend is checked before any video thresholds are read. If id itself is missing,
        // building the require message throws the missing-id error instead.
        val expectedBackend = row.requiredString("expected_backend")
        require(expectedBackend in ALLOWED_STRICT_BACKENDS) {
            "matrix row ${row.requiredString("id")} expected_backend must be one of $ALLOWED_STRICT_BACKENDS"
        }
        val picturePlan = StrictPlaybackPicturePlan(
            sampleSeconds = sampleSeconds,
            maxIdentityDistance = video.requiredDouble("max_identity_distance"),
            maxBlackRatio = video.requiredDouble("max_black_ratio"),
            minLumaStdDev = video.requiredDouble("min_luma_stddev"),
            maxCaptureLagSeconds = video.requiredDouble("max_capture_lag_seconds"),
            referenceStepSeconds = video.requiredDouble("reference_step_seconds"),
        )
        // Second values are scaled to milliseconds and truncated by toLong, so a min_watch_seconds
        // of 12.3456 becomes 12345 ms.
        val expectation = StrictPlaybackExpectation(
            expectedBackend = expectedBackend,
            minWatchMs = (row.requiredDouble("min_watch_seconds") * MILLIS_PER_SECOND).toLong(),
            minClockRatio = video.requiredDouble("min_clock_ratio"),
            maxClockRatio = video.requiredDouble("max_clock_ratio"),
            maxStallMs = (video.requiredDouble("max_stall_seconds") * MILLIS_PER_SECOND).toLong(),
            sourceFramesPerSecond = video.requiredDouble("source_fps"),
            minDecodedFrameRatio = video.requiredDouble("min_decoded_ratio"),
            minDisplayedFrameRatio = video.requiredDouble("min_displayed_ratio"),
            maxDroppedFrameRatio = video.requiredDouble("max_dropped_ratio"),
            maxDroppedFrameAbsolute = video.requiredLong("max_dropped_absolute"),
            image = StrictPlaybackImageRequirement(
                requiredSamples = sampleSeconds.size,
                minNonBlackSamples = sampleSeconds.size,
                minIdentityMatches = video.requiredInt("min_identity_matches"),
                maxCorruptSamples = 0,
                maxUnexpectedFrozenPairs = video.requiredInt("max_unexpected_frozen_pairs"),
            ),
            audio = audioPlan?.let {
                // Audio thresholds are read only when audio is required, so an audio object that
                // is not required needs only its required flag. The track id is the stream index
                // as text, so 2 becomes "2".
                StrictPlaybackAudioRequirement(
                    expectedTrackId = it.streamIndex.toString(),
                    expectedChannels = audio.requiredInt("channels"),
                    expectedSampleRateHz = audio.requiredInt("sample_rate"),
                    requireNonSilentOutput = audio.requiredBoolean("require_non_silent"),
                    maxLostBufferRatio = audio.requiredDouble("max_lost_ratio"),
                    maxLostBufferAbsolute = audio.requiredLong("max_lost_absolute"),
                )
            },
            subtitle = subtitlePlan?.let { StrictPlaybackSubtitleRequirement(it.streamIndex.toString()) },
            manualBoundaries = row.optionalStringArray("manual_boundaries"),
        )
        // The id stored here is trimmed. StrictPlaybackMatrixRow's init then checks that runtime
        // is positive, so a runtime_seconds of 0 fails with require's message rather than
        // malformed.
        return StrictPlaybackMatrixRow(
            id = row.requiredString("id"),
            itemId = row.requiredString("item_id"),
            server = row.requiredString("server"),
            runtimeSeconds = row.requiredDouble("runtime_seconds"),
            expectation = expectation,
            picturePlan = picturePlan,
            audioPlan = audioPlan,
            subtitlePlan = subtitlePlan,
        )
    }

    /**
     * Returns the trimmed value. An absent key, JSON null and a whitespace-only value all fail
     * with the same message.
     */
    private fun JsonObject.requiredString(name: String): String =
        this[name]?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
            ?: malformed("missing non-blank $name")

    /**
     * A blank value collapses to null, exactly like an absent key.
     */
    private fun JsonObject.optionalString(name: String): String? =
        this[name]?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.takeIf { !it.isJsonNull }?.asBoolean ?: malformed("missing $name")

    private fun JsonObject.requiredInt(name: String): Int =
        this[name]?.takeIf { !it.isJsonNull }?.asInt ?: malformed("missing $name")

    private fun JsonObject.optionalInt(name: String): Int? =
        this[name]?.takeIf { !it.isJsonNull }?.asInt

    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.takeIf { !it.isJsonNull }?.asLong ?: malformed("missing $name")

    private fun JsonObject.requiredDouble(name: String): Double =
        this[name]?.takeIf { !it.isJsonNull }?.asDouble ?: malformed("missing $name")

    private fun JsonObject.optionalDouble(name: String): Double? =
        this[name]?.takeIf { !it.isJsonNull }?.asDouble

    private fun JsonObject.requiredObject(name: String): JsonObject =
        this[name]?.takeIf { !it.isJsonNull }?.asJsonObject ?: malformed("missing object $name")

    private fun JsonObject.requiredArray(name: String): JsonArray =
        this[name]?.takeIf { !it.isJsonNull }?.asJsonArray ?: malformed("missing array $name")

    /**
     * An absent or null array gives an empty list. A null or blank entry inside a present array
     * still fails, and the error is reported under the array's name.
     */
    private fun JsonObject.optionalStringArray(name: String): List<String> =
        this[name]?.takeIf { !it.isJsonNull }?.asJsonArray?.map { it.requiredString(name) } ?: emptyList()

    /**
     * Used for the root and for each row. A non-null element that is not an object throws from
     * Gson's asJsonObject rather than from malformed.
     */
    private fun JsonElement.asObject(name: String): JsonObject =
        takeIf { !it.isJsonNull }?.asJsonObject ?: malformed("missing object $name")

    private fun JsonElement.requiredDouble(name: String): Double =
        takeIf { !it.isJsonNull }?.asDouble ?: malformed("missing $name")

    private fun JsonElement.requiredString(name: String): String =
        takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
            ?: malformed("missing non-blank $name")

    /**
     * The Nothing return type lets every required helper put this call on the right of ?:.
     */
    private fun malformed(message: String): Nothing = throw IllegalArgumentException("Invalid strict playback matrix: $message")
}
