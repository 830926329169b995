/*
 * Keeps the most recent range telemetry in a bounded first-in-first-out queue. Both the observer
 * callback and snapshot synchronize on the collector.
 */
package com.quanebex.visink.core.player

class PlaybackRangeTelemetryCollector(
    private val capacity: Int = DEFAULT_CAPACITY,
) : PlaybackRangeResponseObserver {
    private val entries = ArrayDeque<PlaybackRangeResponseTelemetry>()

    init {
        require(capacity > 0)
    }

    @Synchronized
    override fun onCompleted(telemetry: PlaybackRangeResponseTelemetry) {
        // Evicts the oldest entries until one slot is free, so with capacity 512 the 513th record
        // drops the first.
        while (entries.size >= capacity) {
            entries.removeFirst()
        }
        entries.addLast(telemetry)
    }

    @Synchronized
    fun snapshot(): List<PlaybackRangeResponseTelemetry> = entries.toList()

    private companion object {
        const val DEFAULT_CAPACITY = 512
    }
}
