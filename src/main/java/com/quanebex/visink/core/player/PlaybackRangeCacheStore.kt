/*
 * Callers ask which parts of a requested range are already cached, open one cached span, start a
 * write transaction for a newly fetched span, and drop stored entries by resource key.
 */
package com.quanebex.visink.core.player

import java.io.IOException

/** Byte cache boundary used by range delivery. */
interface PlaybackRangeCacheStore {
    fun cachedRanges(
        identity: PlaybackRepresentationIdentity,
        requested: PlaybackByteRange
    ): List<PlaybackByteRange>

    @Throws(IOException::class)
    fun openCached(
        identity: PlaybackRepresentationIdentity,
        range: PlaybackByteRange
    ): PlaybackCachedSpanLease?

    @Throws(IOException::class)
    fun beginWrite(
        identity: PlaybackRepresentationIdentity,
        range: PlaybackByteRange
    ): PlaybackCacheWriteTransaction

    fun invalidate(resourceKey: String)
}
