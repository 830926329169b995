package com.quanebex.visink.core.player

import com.quanebex.visink.data.PlaybackOriginTransportException
import java.io.UnsupportedEncodingException

/**
 * Fills cache holes; ifRange, when non-null, ties the response to the expected representation.
 */
interface PlaybackRangeOrigin {
    /** Open one complete range body for a cache-hole span. Callers own and close the result. */
    @Throws(PlaybackOriginTransportException::class, UnsupportedEncodingException::class)
    fun open(range: PlaybackByteRange, ifRange: String?): PlaybackOriginRangeBody
}
