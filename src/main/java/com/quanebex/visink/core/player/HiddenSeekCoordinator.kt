/*
 * Builds up a seek preview position without moving playback. begin() starts at the given position
 * and applies one step at once, and each tick() adds a larger step. finish() returns the final
 * preview and ends the session, while cancel() ends it with no result. Every step is clamped at
 * zero and, when a duration is known, at the duration. tick() and finish() return null unless a
 * session is active.
 */
package com.quanebex.visink.core.player

class HiddenSeekCoordinator {
    private var active: Boolean = false
    private var startPositionMs: Long = 0L
    private var previewPositionMs: Long = 0L
    private var durationMs: Long? = null
    private var direction: HiddenSeekDirection? = null
    private var baseStepMs: Long = DEFAULT_STEP_MS
    private var appliedHoldIntervals: Int = 0
    private var lastStepMs: Long = 0L

    fun begin(
        positionMs: Long,
        durationMs: Long?,
        direction: HiddenSeekDirection,
        configuredStepMs: Long,
        @Suppress("UNUSED_PARAMETER") eventTimeMs: Long = 0L,
    ): HiddenSeekPreview {
        startPositionMs = positionMs.coerceAtLeast(0L)
        previewPositionMs = startPositionMs
        // A missing or non-positive duration counts as unknown, so only the lower bound at zero
        // applies.
        this.durationMs = durationMs?.takeIf { it > 0L }
        this.direction = direction
        // The configured step is held between 5 and 60 seconds.
        baseStepMs = configuredStepMs.coerceIn(MIN_STEP_MS, MAX_STEP_MS)
        appliedHoldIntervals = 0
        lastStepMs = 0L
        active = true
        applyStep(baseStepMs)
        return snapshot()
    }

    fun tick(): HiddenSeekPreview? {
        if (!active) return null
        // Example with a 10 s base: the first tick steps 20 s, the second 30 s, and from the fifth
        // tick on the step stays at 60 s.
        appliedHoldIntervals += 1
        // Each held interval grows the step, up to the maximum.
        val step = (baseStepMs + appliedHoldIntervals * ACCELERATION_INCREMENT_MS).coerceAtMost(MAX_STEP_MS)
        applyStep(step)
        return snapshot()
    }

    fun finish(): HiddenSeekPreview? {
        if (!active) return null
        // The snapshot is taken before the session is marked inactive, so it holds the last
        // applied position.
        val result = snapshot()
        active = false
        direction = null
        return result
    }

    fun cancel() {
        active = false
        direction = null
    }

    fun isActive(): Boolean = active

    private fun applyStep(stepMs: Long) {
        val directionValue = direction ?: return
        val delta = directionValue.sign * stepMs
        val previous = previewPositionMs
        val next = previewPositionMs + delta
        val bounded = durationMs?.let { duration ->
            next.coerceIn(0L, duration)
        } ?: next.coerceAtLeast(0L)
        previewPositionMs = bounded
        // Records the movement actually made, so it is smaller than the requested step, or zero,
        // once a bound is reached.
        lastStepMs = bounded - previous
    }

    private fun snapshot(): HiddenSeekPreview = HiddenSeekPreview(
        positionMs = previewPositionMs,
        deltaMs = previewPositionMs - startPositionMs,
        durationMs = durationMs,
        lastStepMs = lastStepMs,
    )

    companion object {
        const val HOLD_INTERVAL_MS: Long = 500L
        const val DEFAULT_STEP_MS: Long = 10_000L
        const val MIN_STEP_MS: Long = 5_000L
        const val MAX_STEP_MS: Long = 60_000L
        const val ACCELERATION_INCREMENT_MS: Long = 10_000L
    }
}
