/*
 * Caps how many cache writes run at once. tryAcquire returns a Lease only when a permit is free,
 * or null without blocking, and closing the Lease gives the permit back.
 */
package com.quanebex.visink.core.player

import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

internal class PlaybackCacheWriteGate(
    maxConcurrentWrites: Int,
) {
    private val permits: Semaphore

    init {
        require(maxConcurrentWrites > 0) {
            "Playback cache write concurrency must be positive."
        }
        // Fair ordering applies to blocking acquires; the untimed tryAcquire used here can still
        // take a permit ahead of waiting threads.
        permits = Semaphore(maxConcurrentWrites, true)
    }

    fun tryAcquire(): Lease? {
        return if (permits.tryAcquire()) {
            Lease(permits)
        } else {
            null
        }
    }

    internal class Lease(
        private val permits: Semaphore,
    ) : AutoCloseable {
        private val closed = AtomicBoolean(false)

        override fun close() {
            // The compare-and-set lets a double close release only one permit.
            if (closed.compareAndSet(false, true)) {
                permits.release()
            }
        }
    }
}
