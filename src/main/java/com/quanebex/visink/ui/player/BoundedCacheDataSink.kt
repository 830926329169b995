/*
 * Wraps a cache DataSink so bytes reach it only while a lease from PlaybackCacheWriteGate is held.
 * open takes a lease and opens a fresh delegate, write forwards to that delegate, and close shuts
 * it and returns the lease. An IOException in open or write drops the delegate, frees the lease
 * and reports the stage name to onCacheFailure instead of throwing. Any other Throwable from open
 * is rethrown after the same cleanup.
 */
package com.quanebex.visink.ui.player

import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSpec

import com.quanebex.visink.core.player.PlaybackCacheWriteGate

import java.io.IOException

internal class BoundedCacheDataSink(
    private val delegateFactory: DataSink.Factory,
    private val gate: PlaybackCacheWriteGate,
    private val onCacheFailure: (String) -> Unit
) : DataSink {
    private var delegate: DataSink? = null
    private var lease: PlaybackCacheWriteGate.Lease? = null

    override fun open(dataSpec: DataSpec) {
        check(delegate == null && lease == null) { "Playback cache sink is already open." }
        // Without a lease from the gate this spec is simply not cached.
        val acquiredLease = gate.tryAcquire() ?: return
        val sink = delegateFactory.createDataSink()
        // The lease is stored before sink.open so that releaseDelegate can return it if opening
        // fails.
        lease = acquiredLease
        try {
            sink.open(dataSpec)
            delegate = sink
        } catch (_: IOException) {
            releaseDelegate(sink)
            onCacheFailure("open")
        } catch (throwable: Throwable) {
            releaseDelegate(sink)
            throw throwable
        }
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        // The delegate is null when no lease was granted or after a failure, so these bytes are
        // skipped without error.
        val activeDelegate = delegate ?: return
        try {
            activeDelegate.write(buffer, offset, length)
        } catch (_: IOException) {
            releaseDelegate(activeDelegate)
            onCacheFailure("write")
        }
    }

    override fun close() {
        val activeDelegate = delegate
        // The delegate is cleared before closing it, and the lease below is released even if close
        // throws, so the sink can be opened again.
        delegate = null
        if (activeDelegate != null) {
            try {
                activeDelegate.close()
            } catch (_: IOException) {
                onCacheFailure("close")
            }
        }
        releaseLease()
    }

    private fun releaseDelegate(active: DataSink) {
        delegate = null
        // The sink is being discarded, so errors while closing it are ignored.
        runCatching { active.close() }
        releaseLease()
    }

    private fun releaseLease() {
        // Clearing the field afterwards means repeated calls close the lease only once.
        lease?.close()
        lease = null
    }
}
