/*
 * Chooses a range-cache scope. HLS, live streams and streams with a missing or non-positive length
 * get none; direct play is cached process-wide, while direct stream and transcode are cached per
 * session.
 */
package com.quanebex.visink.core.player

internal object PlaybackMediaCachePolicy {
    fun scope(facts: PlaybackMediaCacheFacts): PlaybackRangeCacheScope {
        if (facts.isHls || facts.isLive || facts.contentLength == null || facts.contentLength <= 0L) {
            return PlaybackRangeCacheScope.None
        }
        return when (facts.deliveryMode) {
            StreamDecision.DirectPlay -> PlaybackRangeCacheScope.ProcessLocal
            StreamDecision.DirectStream,
            StreamDecision.Transcode,
            -> PlaybackRangeCacheScope.SessionLocal
        }
    }
}
