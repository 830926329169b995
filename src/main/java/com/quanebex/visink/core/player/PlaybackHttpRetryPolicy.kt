/*
 * Decides how long to wait before retrying an HTTP failure while a transcoded HLS stream warms up:
 * only transient codes, at most eight errors, all within a 45-second budget.
 */
package com.quanebex.visink.core.player

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object PlaybackHttpRetryPolicy {
    const val WARMUP_RETRY_COUNT = 8
    const val WARMUP_DEADLINE_MS = 45_000L

    fun isWarmupEligible(decision: StreamDecision, mediaClass: PlaybackMediaClass): Boolean =
        decision == StreamDecision.Transcode && mediaClass == PlaybackMediaClass.Hls

    // 403/410/416：该地址应被排除。
    fun shouldExcludeLocation(responseCode: Int): Boolean =
        responseCode == 403 || responseCode == 410 || responseCode == 416

    // 预热期内可重试的瞬态状态码。
    fun isWarmupStatus(responseCode: Int): Boolean =
        responseCode == 404 || responseCode == 408 || responseCode == 429 ||
            responseCode == 500 || responseCode == 502 ||
            responseCode == 503 || responseCode == 504

    // 返回 null 表示不可重试，或已耗尽重试次数与总预算。
    fun retryDelayMs(
        responseCode: Int,
        errorCount: Int,
        retryAfterHeader: String? = null,
        elapsedSinceStartMs: Long = 0L,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Long? {
        if (!isWarmupStatus(responseCode) || errorCount !in 1..WARMUP_RETRY_COUNT) return null
        // A negative elapsed time counts as zero, so the full budget remains.
        val remainingMs = WARMUP_DEADLINE_MS - elapsedSinceStartMs.coerceAtLeast(0L)
        if (remainingMs <= 0L) return null
        // A Retry-After header wins; otherwise the wait grows one second per error and caps at
        // five, so errorCount 3 waits 3000 ms and 7 waits 5000 ms.
        val delayMs = retryAfterHeader
            ?.let { parseRetryAfterMs(it, nowEpochMs) }
            ?: (errorCount * 1_000L).coerceAtMost(5_000L)
        // A wait longer than the remaining budget gives null instead of a shortened wait.
        return delayMs.takeIf { it <= remainingMs }
    }

    internal fun parseRetryAfterMs(value: String, nowEpochMs: Long): Long? {
        val trimmed = value.trim()
        trimmed.toLongOrNull()?.let { seconds ->
            if (seconds < 0L) return null
            // Capping the seconds first keeps the multiplication from overflowing.
            return seconds.coerceAtMost(Long.MAX_VALUE / 1_000L) * 1_000L
        }
        // Otherwise the value is read as an RFC 1123 date: a past date gives zero and an
        // unparsable one gives null.
        return runCatching {
            val retryAtEpochMs = ZonedDateTime
                .parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant()
                .toEpochMilli()
            retryAtEpochMs - nowEpochMs
        }.getOrNull()?.coerceAtLeast(0L)
    }
}
