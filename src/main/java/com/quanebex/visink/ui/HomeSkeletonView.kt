/*
 * Draws a rounded rectangle in a theme color whose alpha pulses, used as a loading skeleton. Each
 * visible instance registers with one shared Choreographer callback. That callback computes a
 * single opacity per frame from a shared clock and pushes it to every registered view, so all
 * skeletons pulse in step. Views join on attach or when their aggregated visibility turns true,
 * and leave on detach or when hidden. When the last one leaves, the clock resets so the next pulse
 * starts from minimum opacity. Setting freezeAnimations stops frame callbacks, and every view then
 * draws at a fixed opacity.
 */
package com.quanebex.visink.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import androidx.core.content.ContextCompat
import com.quanebex.visink.R
import java.util.LinkedHashSet
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt

class HomeSkeletonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    companion object {
        /**
         * One rise-and-fall pulse lasts 1800 ms, so each half-cycle (rise or fall) is 900 ms.
         */
        private const val FULL_CYCLE_MS = 1_800L
        private const val HALF_CYCLE_MS = FULL_CYCLE_MS / 2L
        private const val MIN_OPACITY = 0.38f
        private const val MAX_OPACITY = 0.85f
        private const val FROZEN_OPACITY = 0.69f

        /**
         * Volatile because it may be written off the main thread. The setter ignores repeated
         * values and hands the change to the main thread, where all FrameDriver state is touched.
         */
        @Volatile
        var freezeAnimations: Boolean = false
            set(value) {
                if (field == value) return
                field = value
                dispatchToMain {
                    FrameDriver.onAnimationPolicyChanged()
                }
            }

        internal fun animationTargetCountForTesting(): Int =
            FrameDriver.targetCount

        internal fun animationFrameCountForTesting(): Long =
            FrameDriver.frameCount

        internal fun animationFrameCallbackPendingForTesting(): Boolean =
            FrameDriver.framePosted

        /**
         * Runs the block inline when already on the main looper, otherwise posts it to a new
         * Handler on that looper.
         */
        private fun dispatchToMain(block: () -> Unit) {
            val mainLooper = Looper.getMainLooper()
            if (Looper.myLooper() == mainLooper) {
                block()
            } else {
                Handler(mainLooper).post(block)
            }
        }

        // Cosine-eased pulse that rises to MAX_OPACITY and falls back to MIN_OPACITY once per cycle.
        private fun opacityAt(elapsedMs: Long): Float {
            // Example: 450 ms gives progress 0.5, eased 0.5, opacity 0.615. 900 ms gives progress
            // 1, opacity 0.85. 1350 ms mirrors to 0.5 and gives 0.615 again.
            val cycleProgress = (elapsedMs % FULL_CYCLE_MS).toFloat() / HALF_CYCLE_MS
            val pingPong = if (cycleProgress <= 1f) cycleProgress else 2f - cycleProgress
            val eased = (1.0 - cos(pingPong * PI)) * 0.5
            return MIN_OPACITY + eased.toFloat() * (MAX_OPACITY - MIN_OPACITY)
        }

        private object FrameDriver : Choreographer.FrameCallback {
            /**
             * The set rejects duplicate registrations and keeps iteration in registration order.
             */
            private val targets = LinkedHashSet<HomeSkeletonView>()
            /**
             * Long.MIN_VALUE marks the clock as not started, and the next doFrame takes its frame
             * time as zero.
             */
            private var firstFrameNanos = Long.MIN_VALUE
            private var currentOpacity = MIN_OPACITY

            var frameCount = 0L
                private set

            var framePosted = false
                private set

            val targetCount: Int get() = targets.size

            fun register(view: HomeSkeletonView) {
                if (!targets.add(view)) return
                // A newly added view gets the current opacity at once, so it matches the others
                // before the next frame.
                view.applyPulseOpacity(currentOpacity)
                scheduleIfNeeded()
            }

            fun unregister(view: HomeSkeletonView) {
                // The clock is reset only when the final target leaves, not on every removal.
                if (targets.remove(view) && targets.isEmpty()) stopClock()
            }

            fun onAnimationPolicyChanged() {
                // A policy change restarts the pulse from minimum opacity and repaints every
                // target.
                firstFrameNanos = Long.MIN_VALUE
                currentOpacity = MIN_OPACITY
                targets.forEach { target ->
                    target.applyPulseOpacity(currentOpacity)
                    target.invalidate()
                }
                if (freezeAnimations) {
                    cancelPostedFrame()
                } else {
                    scheduleIfNeeded()
                }
            }

            override fun doFrame(frameTimeNanos: Long) {
                // Posted frame callbacks fire once, so the flag is cleared here and
                // scheduleIfNeeded posts the next one at the end.
                framePosted = false
                if (freezeAnimations) return
                if (firstFrameNanos == Long.MIN_VALUE) firstFrameNanos = frameTimeNanos
                val elapsedMs = ((frameTimeNanos - firstFrameNanos) / 1_000_000L)
                    .coerceAtLeast(0L)
                currentOpacity = opacityAt(elapsedMs)
                frameCount++
                val iterator = targets.iterator()
                while (iterator.hasNext()) {
                    val target = iterator.next()
                    // Targets no longer attached, shown and window-visible are pruned. They rejoin
                    // only when register is called again from attach or a visibility change.
                    if (target.isAttachedToWindow && target.isShown && target.windowVisibility == VISIBLE) {
                        target.applyPulseOpacity(currentOpacity)
                    } else {
                        iterator.remove()
                    }
                }
                scheduleIfNeeded()
            }

            private fun scheduleIfNeeded() {
                // Keeps at most one callback pending.
                if (framePosted || freezeAnimations || targets.isEmpty()) return
                framePosted = true
                Choreographer.getInstance().postFrameCallback(this)
            }

            private fun cancelPostedFrame() {
                if (!framePosted) return
                Choreographer.getInstance().removeFrameCallback(this)
                framePosted = false
            }

            private fun stopClock() {
                cancelPostedFrame()
                firstFrameNanos = Long.MIN_VALUE
                currentOpacity = MIN_OPACITY
            }
        }
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pulseOpacity = MIN_OPACITY
    private val cornerRadius: Float
    private val baseColor: Int

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HomeSkeletonView)
        // Corner radius comes from the view attribute and falls back to the home_skeleton_corner
        // dimension.
        cornerRadius = typedArray.getDimension(
            R.styleable.HomeSkeletonView_skeletonCornerRadius,
            resources.getDimension(R.dimen.home_skeleton_corner),
        )
        typedArray.recycle()
        baseColor = ContextCompat.getColor(context, R.color.home_skeleton_edge)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching while hidden does not register the view; the later visibility callback does.
        if (isShown && windowVisibility == VISIBLE) {
            FrameDriver.register(this)
        }
    }

    override fun onDetachedFromWindow() {
        // The view leaves the driver before the base detach runs.
        FrameDriver.unregister(this)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            FrameDriver.register(this)
        } else {
            FrameDriver.unregister(this)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        // While frozen, the pulse value is ignored and the fixed 0.69 opacity is used.
        val opacity = if (freezeAnimations) FROZEN_OPACITY else pulseOpacity
        // The base color's own alpha is scaled. For example, alpha 255 at opacity 0.38 gives 96.9,
        // rounded to 97.
        val alpha = (Color.alpha(baseColor) * opacity).roundToInt().coerceIn(0, 255)
        paint.color = Color.rgb(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))
        paint.alpha = alpha
        canvas.drawRoundRect(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            cornerRadius,
            cornerRadius,
            paint,
        )
    }

    /**
     * Redraw is requested only when the opacity actually changes.
     */
    private fun applyPulseOpacity(opacity: Float) {
        if (pulseOpacity == opacity) return
        pulseOpacity = opacity
        invalidate()
    }
}
