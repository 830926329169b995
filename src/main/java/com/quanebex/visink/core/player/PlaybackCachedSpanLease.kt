/*
 * Gives read access to cached bytes through input; callers close it when done.
 */
package com.quanebex.visink.core.player

import java.io.Closeable
import java.io.InputStream

public interface PlaybackCachedSpanLease : Closeable {
    public val input: InputStream
}
