/*
 * Wires one set of playback provider services into launch handoff, request resolution,
 * prefetching, report sessions and queue lookups. Launch payloads are staged and taken through
 * ProcessPlaybackLaunchHandoff, keyed by the services' scope. Resolution goes through a prefetcher
 * that exists only when a terminal report scope is given. Without that scope, warm calls return
 * false and resolve calls run the resolver directly. Surface sessions build one report coordinator
 * per request, and these share the reporter, the pending-stopped store and the terminal scope.
 */
package com.quanebex.visink.core.player

import kotlinx.coroutines.CoroutineScope

class PlaybackRuntimeComposition(
    private val services: PlaybackProviderServices,
    private val pendingStoppedStore: PendingPlaybackStoppedStore = PendingPlaybackStoppedStore.unavailable,
    private val terminalReportScope: CoroutineScope? = null
) {
    internal val requests: PlaybackRequestOrchestrator = PlaybackRequestOrchestrator(services.resolver)
    /**
     * Built only from the terminal report scope, so passing no scope leaves this null and turns
     * every warm below into a no-op and every resolve into a direct call.
     */
    private val requestPrefetcher: PlaybackRequestPrefetcher? = terminalReportScope?.let { scope ->
        PlaybackRequestPrefetcher(scope)
    }

    val scope: PlaybackProviderScope
        get() = services.scope

    fun stageLaunch(request: PlaybackRequest): PlaybackLaunchPayload =
        ProcessPlaybackLaunchHandoff.stage(scope, request)

    fun takeLaunch(payload: PlaybackLaunchPayload): PlaybackRequest? =
        ProcessPlaybackLaunchHandoff.take(scope, payload)

    suspend fun obtainLaunch(payload: PlaybackLaunchPayload): PlaybackRequest =
        ProcessPlaybackLaunchHandoff.obtain(scope, payload, services.resolver)

    /**
     * The lambda creates a separate PlaybackReportCoordinator for each request, all sharing one
     * writer, pending-stopped store and terminal scope. Background write failures go to the
     * observer, whose default ignores them.
     */
    internal fun makeSurfaceSession(
        backgroundFailureObserver: (PlaybackReportWriteException) -> Unit = {},
        preferencesGateway: PlaybackPreferencesGateway = PlaybackPreferencesGateway.Unavailable
    ): PlaybackSurfaceSession = PlaybackSurfaceSession(
        reportSessions = PlaybackReportSessionCoordinator { request ->
            PlaybackReportCoordinator(
                request = request,
                writer = services.reporter,
                pendingStoppedStore = pendingStoppedStore,
                terminalScope = terminalReportScope,
                backgroundFailureObserver = backgroundFailureObserver
            )
        },
        preferencesGateway = preferencesGateway
    )

    suspend fun fetchEnhancements(itemId: String): PlaybackEnhancements =
        services.segments.fetch(itemId)

    suspend fun fetchNextUp(seriesId: String): PlaybackNextUpItem? =
        services.queue.fetchNextUp(seriesId)

    suspend fun fetchEpisode(itemId: String): PlaybackNextEpisode? =
        services.queue.fetchEpisode(itemId)

    /**
     * Returns false at once when prefetching is off; otherwise it returns whatever warm reports,
     * with requests.resolve passed as the deferred loader for the next-up key.
     */
    fun warmNextUp(input: PlaybackRebuildInput.NextUp): Boolean {
        val prefetcher = requestPrefetcher ?: return false
        return prefetcher.warm(
            PlaybackRequestPrefetchKey.nextUp(scope, input)
        ) { requests.resolve(input) }
    }

    suspend fun resolveNextUp(input: PlaybackRebuildInput.NextUp): PlaybackRequest {
        // Builds the same key as warmNextUp, so a warm and a later resolve for equal input meet on
        // one prefetch entry.
        val prefetcher = requestPrefetcher ?: return requests.resolve(input)
        return prefetcher.take(
            PlaybackRequestPrefetchKey.nextUp(scope, input)
        ) { requests.resolve(input) }
    }

    fun warmForCommand(
        command: PlaybackResolveCommand,
        resolver: suspend () -> PlaybackRequest
    ): Boolean {
        val prefetcher = requestPrefetcher ?: return false
        return prefetcher.warm(PlaybackRequestPrefetchKey.fromCommand(scope, command), resolver)
    }

    suspend fun resolveForCommand(
        command: PlaybackResolveCommand,
        resolver: suspend () -> PlaybackRequest
    ): PlaybackRequest {
        // Same pattern as resolveNextUp, except that the caller supplies the resolver and the key
        // is derived from the command.
        val prefetcher = requestPrefetcher ?: return resolver()
        return prefetcher.take(PlaybackRequestPrefetchKey.fromCommand(scope, command), resolver)
    }

    fun invalidatePrefetch() {
        requestPrefetcher?.invalidate()
    }

    /**
     * These helpers let callers that hold no runtime still stage and take launches under the
     * unscoped provider scope.
     */
    companion object {
        fun stageLaunch(
            runtime: PlaybackRuntimeComposition?,
            request: PlaybackRequest
        ): PlaybackLaunchPayload =
            runtime?.stageLaunch(request)
                ?: ProcessPlaybackLaunchHandoff.stage(PlaybackProviderScope.unscoped, request)

        /**
         * A null result from the runtime's own scope falls back to an unscoped lookup, so a
         * payload staged without a runtime can still be taken through a scoped runtime.
         */
        fun takeLaunch(
            runtime: PlaybackRuntimeComposition?,
            payload: PlaybackLaunchPayload
        ): PlaybackRequest? =
            runtime?.takeLaunch(payload)
                ?: ProcessPlaybackLaunchHandoff.take(PlaybackProviderScope.unscoped, payload)

        // Fallback runtime with no authenticated providers behind it.
        val unscoped: PlaybackRuntimeComposition =
            PlaybackRuntimeComposition(
                PlaybackProviderServices(
                    scope = PlaybackProviderScope.unscoped,
                    resolver = object : PlaybackRequestResolving {
                        // Any resolve that reaches this resolver throws IllegalStateException.
                        // This fallback also has no terminal scope, so prefetching never runs
                        // here.
                        override suspend fun resolve(command: PlaybackResolveCommand): PlaybackRequest =
                            error("No authenticated playback resolver is available.")
                    },
                    reporter = object : PlaybackReportWriting {
                        // Reports are dropped without error.
                        override suspend fun report(payload: PlaybackReportPayload) = Unit
                    },
                    segments = object : PlaybackSegmentProviding {
                        override suspend fun fetch(itemId: String): PlaybackEnhancements =
                            PlaybackEnhancements()
                    },
                    queue = object : PlaybackQueueReading {
                        // Next-up yields null, meaning nothing follows, while fetchEpisode throws
                        // instead.
                        override suspend fun fetchNextUp(seriesId: String): PlaybackNextUpItem? = null
                        override suspend fun fetchEpisode(itemId: String): PlaybackNextEpisode =
                            error("No authenticated playback queue is available.")
                    }
                )
            )
    }
}
