/*
 * Writes one pretty-printed JSON route event for a strict playback QA run into a file under a
 * given directory. record first checks the run's hashes, the backend, the relative destination
 * path and the trimmed item and variant ids, and logs and returns null at the first rejection. It
 * then builds the payload, scans every key and string value against the sensitive pattern, and
 * writes it through a temp file renamed into place. resolveDestination keeps the target inside the
 * canonical base directory.
 */
package com.quanebex.visink.core.player

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.quanebex.visink.core.observability.PlaybackDiagnostics
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

object StrictPlaybackRouteEventWriter {
    private const val SCHEMA_VERSION = 1
    private const val EVENT_NAME = "strict_route"
    private const val GENERATOR = "visink-production-route-android/1"
    private const val COLLECTOR = "strict-runner"
    /**
     * Accepts exactly 64 hex characters; values are trimmed before matching and lowercased when
     * written.
     */
    private val SHA256 = Pattern.compile("^[0-9a-fA-F]{64}$")
    /**
     * Used with find(), so a match anywhere in a value counts, for example an embedded URL scheme
     * or "api-key".
     */
    private val SENSITIVE = Pattern.compile(
        "(?:https?://|file://|access[_-]?token|api[_-]?key|password|bearer\\s)",
        Pattern.CASE_INSENSITIVE,
    )
    /**
     * serializeNulls keeps blank or filtered capability fields as explicit JSON nulls instead of
     * dropping the keys.
     */
    private val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .serializeNulls()
        .setPrettyPrinting()
        .create()

    /**
     * Returns the written file, or null on any rejection or write failure; exceptions thrown while
     * writing are caught by runCatching and only logged by class name.
     */
    fun record(
        directory: File,
        run: StrictPlaybackQaRun,
        mediaSource: PlaybackMediaSourceOption,
        backend: PlaybackBackendId,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): File? {
        if (!run.acceptanceFingerprint.isValidSha256() || !run.collectorSha256.isValidSha256()) {
            PlaybackDiagnostics.log("strict route event skipped: runner inputs are incomplete")
            return null
        }
        // Only Media3 and LibVlc pass; any other backend id writes nothing.
        if (backend !in setOf(PlaybackBackendId.Media3, PlaybackBackendId.LibVlc)) {
            PlaybackDiagnostics.log("strict route event skipped: backend is not production")
            return null
        }
        val destination = resolveDestination(directory, run.routeEventFile)
        if (destination == null) {
            PlaybackDiagnostics.log("strict route event skipped: route destination is invalid")
            return null
        }
        // Ids are trimmed first, so an id made only of whitespace is rejected as empty.
        val itemId = run.row.itemId.trim()
        val variantId = run.row.id.trim()
        if (variantId.isEmpty() || itemId.isEmpty() ||
            variantId.containsSensitiveTransportData() || itemId.containsSensitiveTransportData()
        ) {
            PlaybackDiagnostics.log("strict route event skipped: sensitive identity")
            return null
        }
        val payload = JsonObject().apply {
            addProperty("schema_version", SCHEMA_VERSION)
            addProperty("event", EVENT_NAME)
            // A fresh random UUID per call, so two calls for the same run get different event ids.
            addProperty("event_id", UUID.randomUUID().toString().lowercase(Locale.ROOT))
            // Instant.toString gives ISO-8601 in UTC, e.g. 0 ms becomes 1970-01-01T00:00:00Z.
            addProperty("timestamp", Instant.ofEpochMilli(nowEpochMs).toString())
            addProperty("generated_by", GENERATOR)
            addProperty("variant_id", variantId)
            addProperty("item_id", itemId)
            addProperty(
                "acceptance_fingerprint",
                run.acceptanceFingerprint!!.trim().lowercase(Locale.ROOT),
            )
            addProperty("canonical_run", run.canonicalRun)
            addProperty("collector", COLLECTOR)
            addProperty("collector_sha256", run.collectorSha256!!.trim().lowercase(Locale.ROOT))
            addProperty("client_backend", backend.wireName)
            add(
                "source_capability",
                JsonObject().apply {
                    addNullable("container", mediaSource.container)
                    addNullable("video_codec", mediaSource.videoCodec)
                    addNullable("audio_codec", mediaSource.audioCodec)
                },
            )
            add(
                "server_delivery",
                JsonObject().apply {
                    addNullable("mode", mediaSource.serverDeliveryMode)
                    // Added as-is, without the trimming and filtering that addNullable applies.
                    addProperty("negotiated", mediaSource.serverDeliveryNegotiated)
                    addNullable("output_container", mediaSource.serverOutputContainer)
                    addNullable("output_video_codec", mediaSource.serverOutputVideoCodec)
                    addNullable("output_audio_codec", mediaSource.serverOutputAudioCodec)
                },
            )
        }
        // A second pass over the finished tree that checks every key and string, including the
        // fixed constants; numbers, booleans and nulls are not checked.
        if (payload.containsSensitiveValue()) {
            PlaybackDiagnostics.log("strict route event skipped: sensitive payload")
            return null
        }
        return runCatching {
            // runCatching is inline, so this return leaves record itself with null.
            val parent = destination.parentFile ?: return null
            if (!parent.isDirectory && !parent.mkdirs()) error("Cannot create route event directory")
            // An existing file makes the call fail and return null rather than be replaced.
            if (destination.exists()) error("Route event destination already exists")
            // Write to a hidden temp file first, then rename into place.
            val temp = File(parent, ".${destination.name}.${UUID.randomUUID()}.tmp")
            try {
                temp.writeText(gson.toJson(payload) + "\n", Charsets.UTF_8)
                if (!temp.renameTo(destination)) error("Cannot commit route event")
            } finally {
                // After a successful rename the temp path no longer exists, so this only removes
                // leftovers from a failed write or rename.
                if (temp.exists()) temp.delete()
            }
            destination
        }.onFailure { throwable ->
            PlaybackDiagnostics.log(
                "strict route event write failed: ${throwable.javaClass.simpleName}",
            )
        }.getOrNull()
    }

    private fun resolveDestination(directory: File, raw: String?): File? {
        val relative = raw?.trim().orEmpty()
        // E.g. "runs/a.json" passes, while "/a.json", "a\\b.json", "a//b.json" and "../a.json" are
        // all rejected here or by the segment check below.
        if (!relative.endsWith(".json", ignoreCase = true)) return null
        if (relative.startsWith("/") || relative.contains('\\')) return null
        val segments = relative.split('/')
        if (segments.any { it.isEmpty() || it == "." || it == ".." }) return null
        // Both paths are canonicalized so symlinks are resolved before the containment check.
        val base = runCatching { directory.canonicalFile }.getOrNull() ?: return null
        val target = runCatching { File(base, relative).canonicalFile }.getOrNull() ?: return null
        // Path.startsWith compares whole components, so a sibling such as "base-other" is not
        // treated as inside "base".
        return target.takeIf { it.toPath().startsWith(base.toPath()) }
    }

    private fun String?.isValidSha256(): Boolean =
        this?.trim()?.let { SHA256.matcher(it).matches() } == true

    private fun String.containsSensitiveTransportData(): Boolean =
        SENSITIVE.matcher(this).find()

    /**
     * Recurses through JSON objects and arrays; any other type counts as not sensitive.
     */
    private fun Any?.containsSensitiveValue(): Boolean =
        when (this) {
            is String -> SENSITIVE.matcher(this).find()
            is JsonElement -> when {
                isJsonPrimitive && asJsonPrimitive.isString -> asString.containsSensitiveTransportData()
                isJsonObject -> asJsonObject.entrySet().any { (key, value) ->
                    key.containsSensitiveTransportData() || value.containsSensitiveValue()
                }
                isJsonArray -> asJsonArray.any { it.containsSensitiveValue() }
                else -> false
            }
            else -> false
        }

    private fun JsonObject.addNullable(name: String, value: String?) {
        // Blank or sensitive values are written as JSON null, so each key is still present in the
        // output.
        val safe = value?.trim()?.takeIf { it.isNotEmpty() && !it.containsSensitiveTransportData() }
        add(name, safe?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE)
    }
}
