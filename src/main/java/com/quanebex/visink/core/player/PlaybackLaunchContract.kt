/*
 * Checks that a request returned by resolution still matches the descriptor it came from, throwing
 * IllegalArgumentException at the first differing field and otherwise returning the request
 * unchanged.
 */
package com.quanebex.visink.core.player

internal object PlaybackLaunchContract {
    fun requireResolved(
        descriptor: PlaybackLaunchDescriptor,
        request: PlaybackRequest,
    ): PlaybackRequest {
        require(request.itemId == descriptor.itemId) {
            "Playback item identity changed during resolution."
        }
        require(request.title == descriptor.title) {
            "Playback title changed during resolution."
        }
        require(request.itemType == descriptor.itemType) {
            "Playback item type changed during resolution."
        }
        require(request.seriesId == descriptor.seriesId) {
            "Playback series identity changed during resolution."
        }
        // Descriptor ticks are clamped at zero, then divided by 10000, so 25,000,000 ticks must
        // match 2500 ms and negative ticks must match 0.
        require(
            request.startPositionMs == descriptor.resumeTicks.coerceAtLeast(0L) / TICKS_PER_MILLISECOND,
        ) {
            "Playback resume position changed during resolution."
        }
        require(request.launchContext?.sourceRoute == descriptor.sourceRoute) {
            "Playback source route changed during resolution."
        }
        return request
    }

    private const val TICKS_PER_MILLISECOND = 10000L
}
