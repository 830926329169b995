/*
 * A vertical scroll container that moves its content only through its own spring animation and
 * blocks the scrolls that focus changes would normally cause. scrollPageTo either jumps straight
 * to a target or retargets a critically damped spring. The frame runnable then steps velocity and
 * position on each animation frame and applies the rounded position through the base scrollTo
 * until it settles. Position, target, velocity and the running flag are shared between that
 * runnable and the public methods. The spring is cancelled through stopPageScroll, including on
 * detach.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ScrollView
import kotlin.math.abs
import kotlin.math.roundToInt

class ItemDetailScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ScrollView(context, attrs, defStyleAttr) {

    /**
     * When true, every focus change inside the view is followed by a spring back to y = 0.
     */
    var restViewportLocked: Boolean = true

    // Set while the base ScrollView reacts to a focus change, so its own scroll-to-child is ignored.
    private var absorbingFocusScroll = false
    /**
     * Float position stepped by the spring; it is rounded only when applied, so sub-pixel steps
     * add up across frames.
     */
    private var pageScrollPosition = 0f
    private var pageScrollTargetY = 0f
    private var pageScrollSprinting = false
    private var pageScrollVelocity = 0f
    private var lastPageScrollFrameTime = 0L
    private val pageScrollFrame = object : Runnable {
        override fun run() {
            if (!pageScrollSprinting) return
            val frameTime = AnimationUtils.currentAnimationTimeMillis()
            // A stalled frame is clamped: a 100 ms gap is treated as 0.032 s, so one late frame
            // cannot fling the spring far past its target.
            val dtSeconds = (frameTime - lastPageScrollFrameTime)
                .coerceIn(1L, MAX_SPRING_DT_MS)
                .toFloat() / 1000f
            lastPageScrollFrameTime = frameTime
            // Critically damped spring: stiffness omega², damping 2·omega.
            val displacement = pageScrollTargetY - pageScrollPosition
            // Example: starting 100 px from the target at rest gives 100 × 114.49 = 11449 px/s².
            // After a 16 ms frame, velocity is about 183 px/s and position has moved about 2.9 px,
            // because velocity is updated before position.
            val acceleration = displacement * (SPRING_OMEGA * SPRING_OMEGA) -
                pageScrollVelocity * (2f * SPRING_OMEGA)
            pageScrollVelocity += acceleration * dtSeconds
            pageScrollPosition += pageScrollVelocity * dtSeconds
            applyPageScrollPosition()
            val settledByPosition = abs(pageScrollTargetY - pageScrollPosition) < SETTLE_POSITION_PX
            val settledByVelocity = abs(pageScrollVelocity) < SETTLE_VELOCITY_PX_S
            // The spring stops only when it is both within 0.5 px of the target and slower than 18
            // px/s; settling snaps exactly onto the target.
            if (settledByPosition && settledByVelocity) {
                settlePageScrollSpring()
            } else {
                postOnAnimation(this)
            }
        }
    }

    /**
     * The view itself never takes focus, takes no part in nested scrolling and shows no overscroll
     * effect.
     */
    init {
        isFocusable = false
        isFocusableInTouchMode = false
        isNestedScrollingEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }

    val isPageScrollRunning: Boolean
        get() = pageScrollSprinting

    /**
     * Cancels any spring and jumps to the top at once; super.scrollTo bypasses the focus-absorbing
     * override.
     */
    fun holdRestViewport() {
        stopPageScroll()
        pageScrollPosition = 0f
        pageScrollTargetY = 0f
        if (scrollY != 0) super.scrollTo(0, 0)
    }

    fun scrollPageBy(dy: Int) {
        if (dy == 0) return
        // The offset is relative to the visible scrollY, not the pending target. Mid-animation at
        // 100 while heading to 400, scrollPageBy(50) retargets to 150.
        scrollPageTo(scrollY + dy)
    }

    fun scrollPageTo(y: Int, smooth: Boolean = true) {
        val targetY = y.coerceAtLeast(0).toFloat()
        if (!smooth) {
            stopPageScroll()
            pageScrollPosition = targetY
            pageScrollTargetY = targetY
            applyPageScrollPosition()
            return
        }
        // While running, retargets within 8 px of the current target are ignored to avoid jitter.
        if (abs(targetY - pageScrollTargetY) <= RETARGET_SLOP_PX && pageScrollSprinting) return
        // When idle and within 2 px, the position is set directly instead of starting a spring.
        if (abs(targetY - scrollY) <= 2f && !pageScrollSprinting) {
            if (scrollY != targetY.toInt()) {
                pageScrollPosition = targetY
                pageScrollTargetY = targetY
                applyPageScrollPosition()
            }
            return
        }
        pageScrollTargetY = targetY
        if (!pageScrollSprinting) {
            // A fresh spring starts from the real scroll position at rest; a running one only gets
            // a new target and keeps its velocity.
            pageScrollPosition = scrollY.toFloat()
            pageScrollVelocity = 0f
            pageScrollSprinting = true
            lastPageScrollFrameTime = AnimationUtils.currentAnimationTimeMillis()
            postOnAnimation(pageScrollFrame)
        }
    }

    override fun requestChildFocus(child: View, focused: View) {
        // Scrolls the base class makes toward the focused child pass through the overridden
        // scrollTo/scrollBy and become no-ops; finally clears the flag even if the call throws.
        absorbingFocusScroll = true
        try {
            super.requestChildFocus(child, focused)
        } finally {
            absorbingFocusScroll = false
        }
        if (restViewportLocked && scrollY != 0) {
            scrollPageTo(0)
        }
    }

    /**
     * Descendants asking to be shown never move the page.
     */
    override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean = false

    override fun scrollToDescendant(child: View) = Unit

    override fun scrollTo(x: Int, y: Int) {
        // Only blocked during focus handling; the spring uses super.scrollTo directly, so it is
        // unaffected.
        if (absorbingFocusScroll) return
        super.scrollTo(x, y)
    }

    override fun scrollBy(x: Int, y: Int) {
        if (absorbingFocusScroll) return
        super.scrollBy(x, y)
    }

    override fun onDetachedFromWindow() {
        // Removes any pending frame so the runnable does not keep posting after the view leaves
        // the window.
        stopPageScroll()
        super.onDetachedFromWindow()
    }

    private fun applyPageScrollPosition() {
        val y = pageScrollPosition.roundToInt().coerceAtLeast(0)
        if (y != scrollY) super.scrollTo(0, y)
    }

    private fun settlePageScrollSpring() {
        pageScrollPosition = pageScrollTargetY
        pageScrollVelocity = 0f
        applyPageScrollPosition()
        // Called after the final apply so the running flag and pending frame are cleared last.
        stopPageScroll()
    }

    private fun stopPageScroll() {
        pageScrollSprinting = false
        pageScrollVelocity = 0f
        removeCallbacks(pageScrollFrame)
    }

    private companion object {
        const val MAX_SPRING_DT_MS = 32L
        const val RETARGET_SLOP_PX = 8
        const val SETTLE_POSITION_PX = 0.5f
        const val SETTLE_VELOCITY_PX_S = 18f
        const val SPRING_OMEGA = 10.7f
    }
}
