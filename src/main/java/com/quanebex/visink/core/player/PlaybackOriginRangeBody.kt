/*
 * Bundles a range response with its body stream; closing it closes only the stream.
 */
package com.quanebex.visink.core.player

import java.io.Closeable
import java.io.InputStream

data class PlaybackOriginRangeBody(
    val response: PlaybackOriginRangeResponse,
    val input: InputStream,
) : Closeable {
    override fun close() = input.close()
}
