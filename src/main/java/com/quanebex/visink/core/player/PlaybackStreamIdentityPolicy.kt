/*
 * Decides, for each scheme, host and port endpoint of a playback stream URL, whether to request it
 * natively, probe it first, or go straight to official compatibility. Endpoints that need
 * compatibility sit in a concurrent set that is loaded from a JSON cache file at construction and
 * rewritten after each compatibility success. Native successes are kept only in memory. Callers
 * ask decisionFor, then report the outcome through recordNativeSuccess or
 * recordOfficialCompatibilitySuccess. The companion holds a process-wide instance, which is an
 * in-memory default until install replaces it with a file-backed one.
 */
package com.quanebex.visink.core.player

import java.io.File
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class PlaybackStreamIdentityPolicy(
    private val cacheFile: File? = null,
) {
    enum class Decision {
        UseNative,
        Probe,
        UseOfficialCompatibility,
    }

    /**
     * Filled once at construction; a missing, unreadable or wrong-version cache file leaves it
     * empty.
     */
    private val officialCompatibilityEndpoints =
        ConcurrentHashMap.newKeySet<String>().apply {
            addAll(loadCompatibilityEndpoints(cacheFile))
        }
    /**
     * Never persisted, so every new instance starts probing these endpoints again.
     */
    private val nativeSuccessEndpoints = ConcurrentHashMap.newKeySet<String>()

    /**
     * URLs without a usable key get UseNative and are never probed; a compatibility entry outranks
     * a native success for the same key.
     */
    fun decisionFor(url: String): Decision {
        val key = endpointKey(url) ?: return Decision.UseNative
        return when {
            key in officialCompatibilityEndpoints ->
                Decision.UseOfficialCompatibility
            key in nativeSuccessEndpoints -> Decision.UseNative
            else -> Decision.Probe
        }
    }

    fun recordNativeSuccess(url: String) {
        val key = endpointKey(url) ?: return
        // Compatibility status is sticky: a later native success does not move an endpoint back.
        if (key !in officialCompatibilityEndpoints) nativeSuccessEndpoints += key
    }

    fun recordOfficialCompatibilitySuccess(url: String) {
        val key = endpointKey(url) ?: return
        // Adding to compatibility and removing from native keeps a key in at most one set, then
        // the whole set is rewritten.
        officialCompatibilityEndpoints += key
        nativeSuccessEndpoints -= key
        persistCompatibilityEndpoints()
    }

    /**
     * Synchronized so that concurrent persists do not interleave writes to the same temporary
     * file.
     */
    @Synchronized
    private fun persistCompatibilityEndpoints() {
        val destination = cacheFile ?: return
        val document = encodeDocument(officialCompatibilityEndpoints.toSortedSet())
        val parent = destination.parentFile
        // If the directory cannot be created, nothing is written, but the in-memory set keeps the
        // new endpoint.
        if (parent != null && !parent.isDirectory && !parent.mkdirs()) return
        // Write to a sibling temp file first, then move it over the cache file.
        val temporary = File(
            destination.parentFile,
            "${destination.name}.tmp",
        )
        runCatching {
            temporary.writeText(document, Charsets.UTF_8)
            // When the rename fails, the temporary file is copied over the destination and then
            // removed.
            if (!temporary.renameTo(destination)) {
                temporary.copyTo(destination, overwrite = true)
                temporary.delete()
            }
        }.onFailure {
            // Write errors are swallowed; only cleanup of the temporary file is attempted.
            runCatching { temporary.delete() }
        }
    }

    companion object {
        const val CACHE_DIRECTORY_NAME = "emby-request-identity"
        const val CACHE_FILE_NAME = "compatibility-endpoints-v1.json"
        const val DOCUMENT_VERSION = 1
        const val NATIVE_CLIENT = "VisInk"
        const val OFFICIAL_CLIENT = "Emby"

        /**
         * Has no cache file, so it neither loads nor persists anything.
         */
        private val MEMORY = PlaybackStreamIdentityPolicy()

        @Volatile
        private var installed: PlaybackStreamIdentityPolicy? = null

        /**
         * Endpoints learned by the in-memory default are not carried over once an instance is
         * installed.
         */
        val process: PlaybackStreamIdentityPolicy
            get() = installed ?: MEMORY

        /**
         * Each call builds a fresh instance from the file and replaces any previously installed
         * one.
         */
        fun install(cacheFile: File): PlaybackStreamIdentityPolicy =
            PlaybackStreamIdentityPolicy(
                cacheFile,
            ).also { installed = it }

        fun cacheFile(cacheRoot: File): File = File(
            File(cacheRoot, CACHE_DIRECTORY_NAME),
            CACHE_FILE_NAME,
        )

        internal fun encodeDocument(endpoints: Collection<String>): String {
            val compatibilityEndpoints = endpoints
                .mapNotNull(::parseEndpointKey)
                .sortedWith(compareBy(Endpoint::scheme, Endpoint::host, Endpoint::port))
                .joinToString(",") { endpoint ->
                    "{\"scheme\":\"${escapeJson(endpoint.scheme)}\"," +
                        "\"host\":\"${escapeJson(endpoint.host)}\"," +
                        "\"port\":${endpoint.port}}"
                }
            return "{\"version\":$DOCUMENT_VERSION," +
                "\"compatibilityEndpoints\":[$compatibilityEndpoints]}"
        }

        internal fun decodeDocument(raw: String): Set<String> {
            val version = VERSION.find(raw)?.groupValues?.get(1)?.toIntOrNull()
            // A missing or different version discards the whole document rather than reading it
            // partially.
            if (version != DOCUMENT_VERSION) return emptySet()
            // Matching uses regular expressions rather than a JSON parser, so an object is read
            // only when its keys appear in the order scheme, host, port.
            return ENDPOINT.findAll(raw).mapNotNull { match ->
                val scheme = unescapeJson(match.groupValues[1]).lowercase(Locale.US)
                val host = unescapeJson(match.groupValues[2]).lowercase(Locale.US)
                val port = match.groupValues[3].toIntOrNull()
                // Entries with an empty field or a port outside 1..65535 are skipped; the others
                // are rebuilt into the same lowercase key form that endpointKey produces.
                if (scheme.isEmpty() || host.isEmpty() || port == null || port !in 1..65535) {
                    null
                } else {
                    "$scheme://$host:$port"
                }
            }.toSet()
        }

        private fun loadCompatibilityEndpoints(cacheFile: File?): Set<String> {
            val source = cacheFile ?: return emptySet()
            if (!source.isFile) return emptySet()
            return runCatching {
                decodeDocument(source.readText(Charsets.UTF_8))
            }.getOrDefault(emptySet())
        }

        fun endpointKey(url: String): String? {
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase(Locale.US) ?: return null
            val host = uri.host?.lowercase(Locale.US).orEmpty()
            if (host.isEmpty()) return null
            val port = when {
                uri.port >= 0 -> uri.port
                scheme == "http" -> 80
                scheme == "https" -> 443
                else -> return null
            }
            if (port !in 1..65535) return null
            return "$scheme://$host:$port"
        }

        /**
         * Unlike endpointKey, this applies no default port, which is fine because stored keys
         * always carry one.
         */
        private fun parseEndpointKey(key: String): Endpoint? {
            val uri = runCatching { URI(key) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase(Locale.US) ?: return null
            val host = uri.host?.lowercase(Locale.US).orEmpty()
            val port = uri.port
            if (host.isEmpty() || port <= 0) return null
            return Endpoint(scheme, host, port)
        }

        /**
         * Only backslash and double quote are escaped.
         */
        private fun escapeJson(value: String): String = buildString(value.length) {
            for (character in value) {
                when (character) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    else -> append(character)
                }
            }
        }

        /**
         * A backslash is dropped and the next character is kept literally, e.g. \" becomes "; a
         * trailing lone backslash is kept.
         */
        private fun unescapeJson(value: String): String = buildString(value.length) {
            var index = 0
            while (index < value.length) {
                val character = value[index]
                if (character == '\\' && index + 1 < value.length) {
                    index++
                    append(value[index])
                } else {
                    append(character)
                }
                index++
            }
        }

        private val VERSION = Regex("\"version\"\\s*:\\s*(\\d+)")
        /**
         * Groups 1 and 2 capture scheme and host with escape sequences still in place, and group 3
         * captures the port digits.
         */
        private val ENDPOINT = Regex(
            "\\{\"scheme\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
                "\"host\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
                "\"port\"\\s*:\\s*(\\d+)\\s*\\}",
        )
    }

    private data class Endpoint(
        val scheme: String,
        val host: String,
        val port: Int,
    )
}
