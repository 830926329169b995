/*
 * Builds a new BoundedCacheDataSink for each request. Every sink it creates shares the same
 * delegate factory, write gate and failure callback, so all of them draw leases from that one
 * gate.
 */
package com.quanebex.visink.ui.player

import androidx.media3.datasource.DataSink

import com.quanebex.visink.core.player.PlaybackCacheWriteGate

internal class BoundedCacheDataSinkFactory(
    private val delegateFactory: DataSink.Factory,
    private val gate: PlaybackCacheWriteGate,
    private val onCacheFailure: (String) -> Unit
) : DataSink.Factory {
    override fun createDataSink(): DataSink =
        BoundedCacheDataSink(
            delegateFactory = delegateFactory,
            gate = gate,
            onCacheFailure = onCacheFailure
        )
}
