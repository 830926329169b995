/*
 * Runs one infinite ValueAnimator that moves the alpha of every distinct target view from minAlpha
 * to maxAlpha and back, 900 ms each way, while active and animations are enabled. A repeated
 * setActive(true) does nothing. Stop, also reached through setActive(false), cancels the animator
 * and leaves the views at maxAlpha with their hardware layers removed.
 */
package com.quanebex.visink.ui

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Pulses the alpha of the given views between [minAlpha] and [maxAlpha]
 * while loading is active.
 */
internal class LoadingPulseController(
    targets: List<View>,
    private val minAlpha: Float,
    private val maxAlpha: Float,
    private val animationsEnabled: Boolean,
) {
    /**
     * Duplicates are removed, so a view listed twice is set only once per frame.
     */
    private val targets: List<View> = targets.distinct()
    private var animator: ValueAnimator? = null
    private var active = false

    init {
        require(this.targets.isNotEmpty())
        require(minAlpha in 0f..1f)
        require(maxAlpha in minAlpha..1f)
    }

    fun setActive(active: Boolean) {
        // With animations disabled, a request to activate goes to stop as well, so views are never
        // left at minAlpha.
        if (!active || !animationsEnabled) {
            stop()
            return
        }
        if (this.active) return
        this.active = true
        targets.forEach { view ->
            view.alpha = minAlpha
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        animator = ValueAnimator.ofFloat(minAlpha, maxAlpha).apply {
            duration = PULSE_HALF_CYCLE_MS
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { frame ->
                val alpha = frame.animatedValue as Float
                targets.forEach { view -> view.alpha = alpha }
            }
            start()
        }
    }

    fun stop() {
        if (!active && animator == null) return
        active = false
        animator?.cancel()
        animator = null
        targets.forEach { view ->
            view.alpha = maxAlpha
            view.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }

    private companion object {
        const val PULSE_HALF_CYCLE_MS = 900L
    }
}
