/*
 * Tracks whether artwork may load, closing while a list scrolls and reopening after a delay once
 * it stops, using the attached view's message queue for the delayed step.
 */
package com.quanebex.visink.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 滚动期间暂停加载封面图的闸门。
 *
 * - 滚动时闭锁（[lock]），此时「（重）绑定」不发图；
 * - 停止后延迟 [delayMs] 才开闸，期间[schedule]会取消旧任务并重新安排。
 */
class ArtworkSettleGate(
    private val delayMs: Long = DEFAULT_ARTWORK_SETTLE_MS,
) {
    /**
     * Renaming the setter stops it from having the same JVM signature as the setOnSettled function
     * below.
     */
    @set:JvmName("assignOnSettled")
    var onSettled: (() -> Unit)? = null

    fun setOnSettled(listener: () -> Unit) {
        onSettled = listener
    }

    var settled = true
        private set

    private var host: View? = null

    /**
     * Runs on the host view's thread after the delay, opening the gate before calling the
     * listener.
     */
    private val settleRunnable = Runnable {
        settled = true
        onSettled?.invoke()
    }

    fun attach(view: View) {
        host = view
    }

    fun detach() {
        host?.removeCallbacks(settleRunnable)
        host = null
    }

    fun lock() {
        settled = false
        host?.removeCallbacks(settleRunnable)
    }

    /**
     * Does nothing until a view is attached, so a gate locked before attach stays closed.
     */
    fun schedule() {
        val view = host ?: return
        view.removeCallbacks(settleRunnable)
        view.postDelayed(settleRunnable, delayMs)
    }

    fun onScrollState(state: Int) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            schedule()
        } else {
            lock()
        }
    }

    /** 用户交互时先闭锁，再重新安排一次延迟开闸。 */
    fun onInteraction() {
        lock()
        schedule()
    }

    fun shouldLoadBoundArtwork(): Boolean = settled
}
