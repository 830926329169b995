/*
 * Tracks the current playback speed, accepting only rates from a fixed option list and turning
 * each request into an action. Selecting the current rate yields NoOp, and
 * actionForBackendReplacement always returns the stored rate.
 */
package com.quanebex.visink.core.player

import java.util.Locale

class PlaybackRateCoordinator {
    var playbackRate: Float = DEFAULT_RATE
        private set

    fun select(rate: Float): PlaybackRateAction {
        // Matches by exact float equality, so 1.3f is rejected and playbackRate stays unchanged.
        val canonicalRate = RATE_OPTIONS.firstOrNull { it == rate }
            ?: return PlaybackRateAction.Rejected(rate)
        if (canonicalRate == playbackRate) return PlaybackRateAction.NoOp
        playbackRate = canonicalRate
        return PlaybackRateAction.Apply(canonicalRate)
    }

    fun actionForBackendReplacement(): PlaybackRateAction.Apply {
        return PlaybackRateAction.Apply(playbackRate)
    }

    companion object {
        const val DEFAULT_RATE = 1.0f
        val RATE_OPTIONS: List<Float> = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

        fun format(rate: Float): String {
            require(rate in RATE_OPTIONS) { "Unsupported playback rate: $rate" }
            // 1.5 gives 150, and 150 % 10 is 0, so "1.5x"; 0.75 gives 75, so "0.75x".
            val precision = if ((rate * 100).toInt() % 10 == 0) "%.1fx" else "%.2fx"
            return String.format(Locale.US, precision, rate)
        }
    }
}
