/*
 * Callers stream bytes in with write, then finish with either commit or abort. Commit may fail
 * with an I/O error or an unavailable security algorithm.
 */
package com.quanebex.visink.core.player

import java.io.Closeable
import java.io.IOException
import java.security.NoSuchAlgorithmException

public interface PlaybackCacheWriteTransaction : Closeable {
    @Throws(IOException::class)
    public fun write(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    )

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    public fun commit()

    public fun abort()
}
