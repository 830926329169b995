/*
 * Counts user-data mutations per session scope for the whole process, using a concurrent map of
 * atomic counters so calls from any thread are counted. A scope never marked reads 0, and its
 * first markMutation makes it 1.
 */
package com.quanebex.visink.data

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Process-wide user-data mutation revision counters, one per session scope. */
object ProcessEmbyUserDataMutationTracker : EmbyUserDataMutationTracker {
    private val revisions = ConcurrentHashMap<EmbyUserDataMutationScope, AtomicLong>()

    override fun currentRevision(session: EmbySession): Long =
        revisions[EmbyUserDataMutationScope.from(session)]?.get() ?: 0L

    override fun markMutation(session: EmbySession) {
        revisions.computeIfAbsent(EmbyUserDataMutationScope.from(session)) { AtomicLong() }.incrementAndGet()
    }
}
