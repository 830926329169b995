/*
 * Holds a fetched resource's content type, length and body stream; closing it closes the stream.
 */
package com.quanebex.visink.data

import java.io.InputStream

data class PlaybackHttpResourceBody(
    val contentType: String?,
    val contentLength: Long?,
    val input: InputStream,
) : AutoCloseable {
    override fun close() {
        input.close()
    }
}
