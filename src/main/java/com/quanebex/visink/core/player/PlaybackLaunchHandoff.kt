/*
 * Holds resolved playback requests in memory between staging and launch, keyed by a generated
 * launch id. stage derives a resolve command, checks it against the request, removes expired and
 * then oldest entries, and returns the id with the command. take returns a stored request once,
 * and only when scope and command match. obtain re-resolves the command when take finds nothing.
 * Each synchronized call prunes the shared map by age first.
 */
package com.quanebex.visink.core.player

import java.util.UUID

internal class PlaybackLaunchHandoff(
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    private val launchIdFactory: () -> String = { UUID.randomUUID().toString() },
) {
    init {
        require(ttlMillis >= 0L) { "Playback handoff TTL cannot be negative." }
        require(maxEntries > 0) { "Playback handoff capacity must be positive." }
    }

    private data class Entry(
        val scope: PlaybackProviderScope,
        val command: PlaybackResolveCommand,
        val request: PlaybackRequest,
        val storedAtMillis: Long,
    )

    // Insertion order makes the first iterated entry the oldest, and the eviction in stage relies
    // on that.
    private val entries = LinkedHashMap<String, Entry>()

    @Synchronized
    fun stage(
        scope: PlaybackProviderScope,
        request: PlaybackRequest,
    ): PlaybackLaunchPayload {
        val command = request.toPlaybackResolveCommand()
        PlaybackLaunchContract.requireResolved(command.toLaunchDescriptor(), request)
        val now = clockMillis()
        pruneExpired(now)
        // Evict the oldest entries until there is room for a new one.
        while (entries.size >= maxEntries) {
            val oldest = entries.entries.iterator()
            if (!oldest.hasNext()) break
            oldest.next()
            oldest.remove()
        }

        val launchId = launchIdFactory()
        /**
         * This check runs after eviction, so a blank id throws after older entries were already
         * removed.
         */
        require(launchId.isNotBlank()) { "Playback launch id cannot be blank." }
        entries[launchId] = Entry(
            scope = scope,
            command = command,
            request = request,
            storedAtMillis = now,
        )
        return PlaybackLaunchPayload(
            launchId = launchId,
            command = command,
        )
    }

    @Synchronized
    fun take(
        scope: PlaybackProviderScope,
        payload: PlaybackLaunchPayload,
    ): PlaybackRequest? {
        pruneExpired(clockMillis())
        val entry = entries[payload.launchId] ?: return null
        // A mismatched scope or command leaves the entry in place, so the matching caller can
        // still take it until it expires.
        if (entry.scope != scope || entry.command != payload.command) return null
        entries.remove(payload.launchId)
        return entry.request
    }

    // obtain is not synchronized, so the suspending resolve runs without holding the lock; only
    // take is locked.
    suspend fun obtain(
        scope: PlaybackProviderScope,
        payload: PlaybackLaunchPayload,
        resolver: PlaybackRequestResolving,
    ): PlaybackRequest =
        take(scope, payload)
            ?: run {
                val command = payload.command
                val resolved = resolver.resolve(command)
                PlaybackLaunchContract.requireResolved(
                    command.toLaunchDescriptor(),
                    resolved,
                )
            }

    @Synchronized
    internal fun entryCount(): Int {
        pruneExpired(clockMillis())
        return entries.size
    }

    private fun pruneExpired(nowMillis: Long) {
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next().value
            // With the default 120000 ms TTL, an entry stored at time 1000 is dropped from time
            // 121000 on.
            if (nowMillis - entry.storedAtMillis >= ttlMillis) iterator.remove()
        }
    }

    companion object {
        const val DEFAULT_TTL_MILLIS = 120000L
        const val DEFAULT_MAX_ENTRIES = 4
    }
}
