/*
 * Keeps one shared report coordinator: attach builds it from the first request and hands the same
 * instance to later callers, whose requests are then ignored, until detach clears it.
 */
package com.quanebex.visink.core.player

/**
 * coordinator 绑定协调器。
 *
 * 已有活动 coordinator 时直接复用，否则创建新的并记为活动 coordinator。
 */
class PlaybackReportSessionCoordinator(
    private val createCoordinator: (PlaybackRequest) -> PlaybackReportCoordinator
) {

    private var activeCoordinator: PlaybackReportCoordinator? = null

    @Synchronized
    fun attach(request: PlaybackRequest): PlaybackReportSessionAttachment {
        // wasCreated=false tells the caller it joined an existing session.
        activeCoordinator?.let { coordinator ->
            return PlaybackReportSessionAttachment(coordinator = coordinator, wasCreated = false)
        }

        val coordinator = createCoordinator(request)
        activeCoordinator = coordinator
        return PlaybackReportSessionAttachment(coordinator = coordinator, wasCreated = true)
    }

    @Synchronized
    fun current(): PlaybackReportCoordinator? = activeCoordinator

    @Synchronized
    fun detach(coordinator: PlaybackReportCoordinator): Boolean {
        // Identity check stops a stale holder from clearing a newer coordinator.
        if (activeCoordinator !== coordinator) return false
        activeCoordinator = null
        return true
    }
}
