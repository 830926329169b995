/*
 * Describes one completed range response; the init checks throw IllegalArgumentException on
 * negative latency, byte counts or hole count.
 */
package com.quanebex.visink.core.player

data class PlaybackRangeResponseTelemetry(
    val requestedRange: PlaybackByteRange,
    val firstChunkSource: PlaybackRangeFirstChunkSource,
    val firstChunkLatencyMs: Long,
    val cacheBytes: Long,
    val originBytes: Long,
    val originHoleCount: Int,
) {
    init {
        require(firstChunkLatencyMs >= 0L)
        require(cacheBytes >= 0L)
        require(originBytes >= 0L)
        require(originHoleCount >= 0)
        // Cache and origin bytes must exactly cover the requested range, e.g. 300 + 700 for a
        // 1000-byte range.
        require(cacheBytes + originBytes == requestedRange.length)
    }
}
