/*
 * Suspending lookups of one episode or a series' next-up item; both may return null.
 */
package com.quanebex.visink.core.player

interface PlaybackQueueReading {
    suspend fun fetchEpisode(itemId: String): PlaybackNextEpisode?
    suspend fun fetchNextUp(seriesId: String): PlaybackNextUpItem?
}
