/*
 * Makes Media3's default load error policy use PlaybackHttpRetryPolicy for HTTP failures, which it
 * finds anywhere in an exception's cause chain. The retry delay is computed from the response
 * code, the error count, the first Retry-After value, the time since this policy was built and the
 * wall-clock time. Statuses that isWarmupStatus accepts are kept out of fallback, and they are not
 * retried when no delay is computed. Every other error keeps the default behaviour.
 */
package com.quanebex.visink.ui.player

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.quanebex.visink.core.player.PlaybackHttpRetryPolicy
import java.io.IOException

@OptIn(UnstableApi::class)
class PlaybackLoadErrorHandlingPolicy(
    minimumLoadableRetryCount: Int = 8,
    private val elapsedRealtimeMs: () -> Long = SystemClock::elapsedRealtime,
    private val epochTimeMs: () -> Long = System::currentTimeMillis,
) : DefaultLoadErrorHandlingPolicy(minimumLoadableRetryCount) {
    /**
     * Captured once, so the elapsed time covers the lifetime of this policy instance rather than a
     * single load.
     */
    private val startedAtElapsedMs = elapsedRealtimeMs()

    override fun isEligibleForFallback(exception: IOException): Boolean {
        // A null code means no InvalidResponseCodeException was found, so the default decision
        // applies.
        val responseCode = exception.invalidResponse()?.responseCode
        return if (responseCode != null && PlaybackHttpRetryPolicy.isWarmupStatus(responseCode)) {
            false
        } else {
            super.isEligibleForFallback(exception)
        }
    }

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val exception = loadErrorInfo.exception
        val invalidResponse = exception.invalidResponse()
        if (invalidResponse != null) {
            // The header name is matched case-insensitively, and only the first value of the first
            // matching key is used. The value is null when the header is absent.
            val retryAfter = invalidResponse.headerFields.entries
                .firstOrNull { (key, _) -> key.equals("Retry-After", ignoreCase = true) }
                ?.value
                ?.firstOrNull()
            // The elapsed time is clamped at zero, so an injected clock that runs backwards never
            // yields a negative value.
            return PlaybackHttpRetryPolicy.retryDelayMs(
                responseCode = invalidResponse.responseCode,
                errorCount = loadErrorInfo.errorCount,
                retryAfterHeader = retryAfter,
                elapsedSinceStartMs = (elapsedRealtimeMs() - startedAtElapsedMs).coerceAtLeast(0L),
                nowEpochMs = epochTimeMs(),
            ) ?: if (PlaybackHttpRetryPolicy.isWarmupStatus(invalidResponse.responseCode)) {
                // Warmup statuses without a computed delay are not retried.
                C.TIME_UNSET
            } else {
                // A non-warmup status with no policy delay falls back to Media3's default backoff.
                super.getRetryDelayMsFor(loadErrorInfo)
            }
        }
        // Errors with no HTTP response in their cause chain, such as connection failures, go
        // straight to the default policy.
        return super.getRetryDelayMsFor(loadErrorInfo)
    }

    /**
     * Lets callers outside the policy hierarchy get the same fallback decision.
     */
    fun shouldFallback(exception: IOException): Boolean {
        return isEligibleForFallback(exception)
    }

    /**
     * The walk stops at the first null cause and returns the outermost matching exception.
     */
    private fun Throwable.invalidResponse(): HttpDataSource.InvalidResponseCodeException? {
        return generateSequence(this) { current -> current.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
    }
}
