/*
 * Turns successive cumulative byte counts and clock readings into a bytes-per-second rate. The
 * first sample after construction or reset() only records a baseline and returns null.
 */
package com.quanebex.visink.core.player

class ActiveDownloadThroughputSampler {

    private var previousBytes: Long? = null
    private var previousElapsedMs: Long? = null

    fun reset() {
        previousBytes = null
        previousElapsedMs = null
    }

    fun sample(totalBytes: Long, elapsedRealtimeMs: Long): Long? {
        val currentBytes = totalBytes.coerceAtLeast(0L)
        val currentElapsedMs = elapsedRealtimeMs.coerceAtLeast(0L)
        val priorBytes = previousBytes
        val priorElapsedMs = previousElapsedMs
        if (priorBytes == null || priorElapsedMs == null) {
            previousBytes = currentBytes
            previousElapsedMs = currentElapsedMs
            return null
        }
        // A clock that did not move forward keeps the old baseline and returns null, which avoids
        // dividing by zero.
        if (currentElapsedMs <= priorElapsedMs) return null

        previousBytes = currentBytes
        previousElapsedMs = currentElapsedMs
        val byteDelta = currentBytes - priorBytes
        // Counts that stay the same or drop return null, but they still become the new baseline.
        if (byteDelta <= 0L) return null
        // Example: 500,000 bytes over 250 ms gives 500000 * 1000 / 250 = 2,000,000 per second.
        return (byteDelta * 1000L / (currentElapsedMs - priorElapsedMs)).coerceAtLeast(1L)
    }
}
