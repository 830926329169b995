package com.quanebex.visink.core.player

/**
 * Holds at most one active playback request.
 *
 * Changes go through compare-and-set operations, so a late result cannot overwrite a request
 * that has already been replaced.
 */
class PlaybackRequestSessionCoordinator {
    private var activeRequest: PlaybackRequest? = null

    fun current(): PlaybackRequest? = synchronized(this) { activeRequest }

    fun attach(request: PlaybackRequest): Boolean = synchronized(this) {
        // This never displaces an existing request. Use replace or update for that.
        if (activeRequest != null) return false
        activeRequest = request
        true
    }

    fun owns(request: PlaybackRequest): Boolean = synchronized(this) {
        // Uses identity, so an equal but distinct instance does not count as owned.
        activeRequest === request
    }

    fun replace(expected: PlaybackRequest, replacement: PlaybackRequest): Boolean = synchronized(this) {
        if (activeRequest !== expected) return false
        activeRequest = replacement
        true
    }

    /**
     * Replaces the active request with the result of [transform] only when [expected] is still
     * active. The transform runs under the same lock as the other operations.
     */
    fun update(
        expected: PlaybackRequest,
        transform: (PlaybackRequest) -> PlaybackRequest,
    ): PlaybackRequest? = synchronized(this) {
        // Returns null without calling transform once expected has been replaced.
        if (activeRequest !== expected) return null
        // If transform throws, the active request stays unchanged.
        transform(expected).also { activeRequest = it }
    }
}
