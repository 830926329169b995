/*
 * Serializes playback operations with a generation counter: begin and invalidate each bump it, and
 * a lease counts as current only while its generation still matches. Begin also records the lease
 * as active and in flight, with an optional deadline; complete and clearDeadline clear those marks
 * without bumping the counter. All methods lock on the instance, so the ownership checks and the
 * block passed to publish never interleave.
 */
package com.quanebex.visink.core.player

class PlaybackOperationCoordinator {
    private var generation: Long = 0L
    private var activeLease: PlaybackOperationLease? = null
    private var activeDeadline: PlaybackDeadline? = null
    private var inFlightLease: PlaybackOperationLease? = null

    @Synchronized
    fun begin(
        kind: PlaybackOperationKind,
        deadline: PlaybackDeadline? = null,
    ): PlaybackOperationLease {
        // Throws IllegalStateException instead of wrapping once the counter reaches
        // Long.MAX_VALUE.
        check(generation < Long.MAX_VALUE) { "Playback operation generation exhausted." }
        generation += 1L
        return PlaybackOperationLease(generation, kind).also { lease ->
            activeLease = lease
            activeDeadline = deadline
            inFlightLease = lease
        }
    }

    @Synchronized
    fun owns(lease: PlaybackOperationLease): Boolean = generation == lease.generation

    @Synchronized
    fun currentLease(): PlaybackOperationLease? = activeLease?.takeIf(::owns)

    @Synchronized
    fun currentDeadline(): PlaybackDeadline? = activeLease?.let(::deadlineFor)

    @Synchronized
    fun deadlineFor(lease: PlaybackOperationLease): PlaybackDeadline? {
        // Lease equality compares both the generation and the kind.
        return if (activeLease == lease && owns(lease)) activeDeadline else null
    }

    @Synchronized
    fun clearDeadline(lease: PlaybackOperationLease): Boolean {
        if (activeLease != lease || !owns(lease)) return false
        activeDeadline = null
        return true
    }

    @Synchronized
    fun isInFlight(kind: PlaybackOperationKind): Boolean {
        val lease = inFlightLease ?: return false
        return generation == lease.generation && lease.kind == kind
    }

    @Synchronized
    fun complete(lease: PlaybackOperationLease): Boolean {
        if (inFlightLease != lease || !owns(lease)) return false
        // Only the in-flight mark is cleared; the lease stays current for owns and deadlines.
        inFlightLease = null
        return true
    }

    @Synchronized
    fun invalidate(): Long {
        check(generation < Long.MAX_VALUE) { "Playback operation generation exhausted." }
        generation += 1L
        activeLease = null
        activeDeadline = null
        inFlightLease = null
        // Returns the new generation, which no existing lease matches.
        return generation
    }

    @Synchronized
    fun invalidate(lease: PlaybackOperationLease): Boolean {
        if (!owns(lease)) return false
        invalidate()
        return true
    }

    @Synchronized
    fun publish(lease: PlaybackOperationLease, block: () -> Unit): Boolean {
        if (!owns(lease)) return false
        // The block runs while the lock is still held.
        block()
        return true
    }

    @Synchronized
    internal fun currentGeneration(): Long = generation
}
