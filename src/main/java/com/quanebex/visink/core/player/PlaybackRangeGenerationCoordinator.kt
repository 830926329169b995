/*
 * Holds at most one active lease, and every method synchronizes on the coordinator. Calling begin
 * cancels the old lease before installing a new one with a larger id, so no check or guarded
 * action can interleave with a replacement.
 */
package com.quanebex.visink.core.player

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Keeps only the newest range response generation.
 *
 * [begin] cancels the previously active lease; [Lease.cancel] runs its cancel action once.
 */
class PlaybackRangeGenerationCoordinator {
    class Lease internal constructor(
        val id: Long,
        private val onCancel: () -> Unit
    ) {
        private val cancelled = AtomicBoolean(false)

        val isCancelled: Boolean get() = cancelled.get()

        fun cancel() {
            if (cancelled.compareAndSet(false, true)) onCancel()
        }
    }

    private val nextId = AtomicLong(0)
    private var active: Lease? = null

    @Synchronized
    fun begin(onCancel: () -> Unit = {}): Lease {
        // The old lease's onCancel runs while this monitor is held, before the new lease exists.
        active?.cancel()
        return Lease(nextId.incrementAndGet(), onCancel).also { lease ->
            active = lease
        }
    }

    @Synchronized
    fun isCurrent(lease: Lease): Boolean = active === lease && !lease.isCancelled

    @Synchronized
    fun runIfCurrent(lease: Lease, action: () -> Unit): Boolean {
        // The action runs inside the lock, so a concurrent begin cannot replace the lease until it
        // returns.
        if (active !== lease || lease.isCancelled) return false
        action()
        return true
    }

    @Synchronized
    fun close(lease: Lease) {
        lease.cancel()
        // Closing an older lease cancels it but leaves a newer active lease in place.
        if (active === lease) active = null
    }

    @Synchronized
    fun cancelActive() {
        active?.cancel()
        active = null
    }
}
