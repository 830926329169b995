/*
 * Holds fixed buffering, retry, timeout and cache-size numbers and turns them into
 * PlaybackLoadBudget values. loadBudget is the base, and fastStartLoadBudget and
 * loadBudgetForStream each copy it and change only a few fields, so a change to a constant or to
 * targetBufferBytes reaches all three. isLocalNetworkServer picks which hosts get the local
 * timeouts. cacheCapacityBytes sizes a cache from free storage and stands apart from the budgets.
 */
package com.quanebex.visink.core.player

import java.net.URI
import java.util.Locale

internal object PlaybackBufferPolicy {
    const val MIN_BUFFER_MS = 30_000
    const val MAX_BUFFER_MS = 120_000
    const val BUFFER_FOR_PLAYBACK_MS = 1_500
    const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 3_000
    const val FAST_START_BUFFER_FOR_PLAYBACK_MS = 800
    const val FAST_START_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 1_500
    const val LOAD_RETRY_COUNT = 3
    const val BACK_BUFFER_MS = 30_000
    const val HTTP_CONNECT_TIMEOUT_MS = 30_000
    const val HTTP_READ_TIMEOUT_MS = 45_000
    const val LOCAL_CONNECT_TIMEOUT_MS = 30_000
    const val LOCAL_READ_TIMEOUT_MS = 45_000
    const val CACHE_WRITE_CONCURRENCY = 2
    const val STORAGE_RESERVE_BYTES = 1024L * 1024L * 1024L
    const val MINIMUM_CACHE_BYTES = 128L * 1024L * 1024L
    const val CACHE_CEILING_BYTES = 4L * 1024L * 1024L * 1024L

    private const val MINIMUM_TARGET_BUFFER_BYTES = 32L * 1024L * 1024L
    private const val MAXIMUM_TARGET_BUFFER_BYTES = 256L * 1024L * 1024L

    fun loadBudget(maxHeapBytes: Long): PlaybackLoadBudget =
        PlaybackLoadBudget(
            minBufferMs = MIN_BUFFER_MS,
            maxBufferMs = MAX_BUFFER_MS,
            bufferForPlaybackMs = BUFFER_FOR_PLAYBACK_MS,
            bufferForPlaybackAfterRebufferMs = BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
            targetBufferBytes = targetBufferBytes(maxHeapBytes),
            loadRetryCount = LOAD_RETRY_COUNT,
            connectTimeoutMs = HTTP_CONNECT_TIMEOUT_MS,
            readTimeoutMs = HTTP_READ_TIMEOUT_MS,
            cacheWriteConcurrency = CACHE_WRITE_CONCURRENCY,
        )

    /**
     * Same budget as loadBudget, with lower thresholds in both buffer-for-playback fields: 800 and
     * 1500 ms instead of 1500 and 3000 ms.
     */
    fun fastStartLoadBudget(maxHeapBytes: Long): PlaybackLoadBudget =
        loadBudget(maxHeapBytes).copy(
            bufferForPlaybackMs = FAST_START_BUFFER_FOR_PLAYBACK_MS,
            bufferForPlaybackAfterRebufferMs = FAST_START_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
        )

    fun loadBudgetForStream(
        maxHeapBytes: Long,
        streamUrl: String,
    ): PlaybackLoadBudget =
        loadBudget(maxHeapBytes).let { budget ->
            if (isLocalNetworkServer(streamUrl)) {
                // Local hosts change only the two timeouts, and every other field stays as
                // loadBudget set it.
                budget.copy(
                    connectTimeoutMs = LOCAL_CONNECT_TIMEOUT_MS,
                    readTimeoutMs = LOCAL_READ_TIMEOUT_MS,
                )
            } else {
                budget
            }
        }

    // Loopback, mDNS, private IPv4 and link-local hosts count as local.
    fun isLocalNetworkServer(url: String): Boolean {
        // A URI that fails to parse, a missing host and a blank host all give false. The host is
        // lowercased, so LOCALHOST or Box.LOCAL still match.
        val host = runCatching { URI(url).host }.getOrNull()?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf(String::isNotEmpty)
            ?: return false

        if (host == "localhost" || host == "::1" || host == "[::1]" || host == "127.0.0.1") {
            return true
        }
        if (host.endsWith(".local")) {
            return true
        }

        val parts = host.removePrefix("[").removeSuffix("]").split('.')
        if (parts.size == 4 && parts.all { part -> part.all(Char::isDigit) }) {
            // An empty part, as in 10..0.1, passes the digit check vacuously but fails
            // toIntOrNull, and that returns false from the whole function.
            val octets = parts.map { part -> part.toIntOrNull() ?: return false }
            return when {
                octets[0] == 10 -> true
                octets[0] == 172 && octets[1] in 16..31 -> true
                octets[0] == 192 && octets[1] == 168 -> true
                octets[0] == 169 && octets[1] == 254 -> true
                else -> false
            }
        }

        return host.startsWith("fe80:") || host.startsWith("[fe80:")
    }

    /**
     * Takes a quarter of the heap, held between 32 and 256 MiB. A 512 MiB heap gives 128 MiB, a 64
     * MiB heap gives 32 MiB, and a negative heap counts as zero and gives 32 MiB.
     */
    fun targetBufferBytes(maxHeapBytes: Long): Int =
        (maxHeapBytes.coerceAtLeast(0L) / 4L)
            .coerceIn(
                MINIMUM_TARGET_BUFFER_BYTES,
                MAXIMUM_TARGET_BUFFER_BYTES,
            )
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()

    /**
     * Subtracts the 1 GiB reserve, returns 0 if under 128 MiB remains, and otherwise caps the
     * result at 4 GiB. So 1.1 GiB free returns 0, and 10 GiB free returns 4 GiB.
     */
    fun cacheCapacityBytes(usableSpaceBytes: Long): Long {
        val usable = if (usableSpaceBytes <= STORAGE_RESERVE_BYTES) {
            0L
        } else {
            usableSpaceBytes - STORAGE_RESERVE_BYTES
        }
        return if (usable < MINIMUM_CACHE_BYTES) {
            0L
        } else {
            usable.coerceAtMost(CACHE_CEILING_BYTES)
        }
    }
}
