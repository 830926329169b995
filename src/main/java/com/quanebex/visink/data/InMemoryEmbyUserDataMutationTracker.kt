package com.quanebex.visink.data

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Mutation revisions held by one instance only, one counter per session scope. */
internal class InMemoryEmbyUserDataMutationTracker : EmbyUserDataMutationTracker {
    private val revisions = ConcurrentHashMap<EmbyUserDataMutationScope, AtomicLong>()

    override fun currentRevision(session: EmbySession): Long =
        revisions[EmbyUserDataMutationScope.from(session)]?.get() ?: 0L

    override fun markMutation(session: EmbySession) {
        revisions.computeIfAbsent(EmbyUserDataMutationScope.from(session)) { AtomicLong() }.incrementAndGet()
    }
}
