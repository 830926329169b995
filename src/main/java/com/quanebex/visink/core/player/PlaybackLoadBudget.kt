/*
 * Groups the buffer sizes, retry count, timeouts and cache-write concurrency that govern playback
 * loading into one immutable value.
 */
package com.quanebex.visink.core.player

data class PlaybackLoadBudget(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
    val targetBufferBytes: Int,
    val loadRetryCount: Int,
    val connectTimeoutMs: Int,
    val readTimeoutMs: Int,
    val cacheWriteConcurrency: Int,
)
