/*
 * Builds a StrictPlaybackPictureReferenceCatalog from JSON text by walking root, entries, samples
 * and candidates with Gson's tree API. Small extension helpers read each field, and an absent,
 * JSON-null or blank required value ends the parse through malformed. The model constructors then
 * run their own checks, so a catalog returned here has passed both layers of checks.
 */
package com.quanebex.visink.core.player

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object StrictPlaybackPictureReferenceParser {
    /**
     * Named arguments are evaluated in source order, so entries are parsed before schema_version
     * and algorithm are read, and a bad entry is reported even when the version is also wrong. A
     * field of the wrong JSON type can fail inside Gson with Gson's own exception rather than
     * through malformed.
     */
    fun parse(rawJson: String): StrictPlaybackPictureReferenceCatalog {
        val root = asObject(JsonParser.parseString(rawJson), "root")
        return StrictPlaybackPictureReferenceCatalog(
            entries = root.requiredArray("entries").map { entryElement ->
                val entry = asObject(entryElement, "entry")
                StrictPlaybackPictureReferenceSet(
                    contentKey = entry.requiredString("content_key"),
                    samples = entry.requiredArray("samples").map { sampleElement ->
                        val sample = asObject(sampleElement, "sample")
                        StrictPlaybackPictureReferenceSample(
                            sampleIndex = sample.requiredInt("sample_index"),
                            targetPositionMs = sample.requiredLong("target_position_ms"),
                            candidates = sample.requiredArray("candidates").map { candidateElement ->
                                val candidate = asObject(candidateElement, "candidate")
                                StrictPlaybackPictureReferenceFingerprint(
                                    captureOffsetMs = candidate.requiredLong("capture_offset_ms"),
                                    dHash = candidate.requiredString("d_hash"),
                                )
                            },
                        )
                    },
                    unavailableReason = entry.optionalString("unavailable_reason"),
                )
            },
            schemaVersion = root.requiredInt("schema_version"),
            algorithm = root.requiredString("algorithm"),
        )
    }

    /**
     * Values are trimmed before the blank check, so "  key " becomes "key" and "   " counts as
     * missing.
     */
    private fun JsonObject.requiredString(name: String): String =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.trim()?.takeIf(String::isNotEmpty)
            ?: malformed("missing non-blank $name")

    /**
     * Absent, null and blank values all give null, so the result is either trimmed text or
     * nothing.
     */
    private fun JsonObject.optionalString(name: String): String? =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.trim()?.takeIf(String::isNotEmpty)

    /**
     * Gson's asInt also parses a numeric string, so "3" is accepted as 3.
     */
    private fun JsonObject.requiredInt(name: String): Int =
        get(name)?.takeUnless { it.isJsonNull }?.asInt ?: malformed("missing $name")

    private fun JsonObject.requiredLong(name: String): Long =
        get(name)?.takeUnless { it.isJsonNull }?.asLong ?: malformed("missing $name")

    private fun JsonObject.requiredArray(name: String): JsonArray =
        get(name)?.takeUnless { it.isJsonNull }?.asJsonArray ?: malformed("missing array $name")

    /**
     * An array item that is JSON null fails here with the given name, so it is reported rather
     * than skipped.
     */
    private fun asObject(element: JsonElement, name: String): JsonObject =
        element.takeUnless { it.isJsonNull }?.asJsonObject ?: malformed("missing object $name")

    /**
     * The return type is Nothing, so the helpers can use this call on the right of ?: while
     * keeping their non-null return types.
     */
    private fun malformed(message: String): Nothing =
        throw IllegalArgumentException("Invalid strict playback picture references: $message")
}
