/*
 * Caches playback requests built by suspend producers, runs at most one producer per key at a
 * time, and caps both stored results and running producers. `warm` starts a producer in the
 * background so its result can be stored for later. `take` removes and returns a stored request,
 * joins a running producer, or starts its own and waits for it. The maps and the epoch are guarded
 * by this instance's monitor. Producers are launched outside that lock, and their completion takes
 * the lock again, so a result is published only if its flight is still the one registered for its
 * key. Expiry is lazy: each public call prunes first, using the injected monotonic clock.
 */
package com.quanebex.visink.core.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Short-lived cache of playback requests with a bounded number of in-flight producers.
 * [invalidate] drops everything cached and cancels every running producer.
 */
class PlaybackRequestPrefetcher(
    private val scope: CoroutineScope,
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val maxInFlight: Int = DEFAULT_MAX_IN_FLIGHT,
    private val maxFlightAgeMillis: Long = DEFAULT_MAX_FLIGHT_AGE_MILLIS,
    private val clockMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // A zero TTL is accepted; because `prune` expires an entry when its age is >= TTL, a stored
    // result then expires on the very next call.
    init {
        require(ttlMillis >= 0L) { "Playback prefetch TTL cannot be negative." }
        require(maxEntries > 0) { "Playback prefetch capacity must be positive." }
        require(maxInFlight > 0) { "Playback prefetch flight capacity must be positive." }
        require(maxFlightAgeMillis > 0L) { "Playback prefetch flight age must be positive." }
    }

    // Insertion-ordered maps make the first entry the oldest, which is what the eviction loops
    // remove.
    private val cache = linkedMapOf<PlaybackRequestPrefetchKey, Cached>()
    private val flights = linkedMapOf<PlaybackRequestPrefetchKey, Flight>()
    // `invalidate` increments this; `completeSuccess` drops a result from a flight stamped with an
    // older value.
    private var epoch: Long = 0L

    fun warm(
        key: PlaybackRequestPrefetchKey,
        producer: suspend () -> PlaybackRequest,
    ): Boolean {
        val flight: Flight
        synchronized(this) {
            val now = clockMillis()
            prune(now)
            // The method reports true even when nothing new starts, because the key is already
            // stored or already in flight.
            if (cache.containsKey(key) || flights.containsKey(key)) return true
            flight = createFlight(key, now, claimedByTake = false)
        }
        // The flight is registered before this call, so a concurrent `warm` or `take` for the same
        // key joins it instead of starting a second producer.
        startProducer(key, flight, producer)
        return true
    }

    suspend fun take(
        key: PlaybackRequestPrefetchKey,
        producer: suspend () -> PlaybackRequest,
    ): PlaybackRequest {
        val flight: Flight
        val startedHere: Boolean
        synchronized(this) {
            val now = clockMillis()
            prune(now)
            // A `take` uses up the stored entry, so the next `take` for this key produces again.
            cache.remove(key)?.request?.let { return it }
            val existing = flights[key]
            if (existing != null) {
                // A claimed flight's result goes only to its waiters and is not stored.
                existing.claimedByTake = true
                flight = existing
                startedHere = false
            } else {
                flight = createFlight(key, now, claimedByTake = true)
                startedHere = true
            }
        }

        if (startedHere) {
            startProducer(key, flight, producer)
        }
        // The call rethrows the producer's error. It ends in cancellation if the flight was
        // evicted, expired or invalidated.
        return flight.result.await()
    }

    @Synchronized
    fun invalidate() {
        check(epoch < Long.MAX_VALUE) { "Playback prefetch epoch exhausted." }
        epoch += 1L
        cache.clear()
        flights.values.forEach { flight ->
            flight.result.cancel()
            flight.job?.cancel()
        }
        flights.clear()
    }

    @Synchronized
    internal fun cachedEntryCount(): Int {
        prune(clockMillis())
        return cache.size
    }

    @Synchronized
    internal fun inFlightCount(): Int {
        prune(clockMillis())
        return flights.size
    }

    private fun createFlight(
        key: PlaybackRequestPrefetchKey,
        now: Long,
        claimedByTake: Boolean,
    ): Flight {
        // Evict and cancel the oldest flights until there is room for a new one.
        while (flights.size >= maxInFlight) {
            val iterator = flights.entries.iterator()
            if (!iterator.hasNext()) break
            val oldest = iterator.next().value
            iterator.remove()
            oldest.result.cancel()
            oldest.job?.cancel()
        }
        val flight = Flight(
            result = CompletableDeferred(),
            startedAtMillis = now,
            epoch = epoch,
            claimedByTake = claimedByTake,
        )
        flights[key] = flight
        return flight
    }

    private fun startProducer(
        key: PlaybackRequestPrefetchKey,
        flight: Flight,
        producer: suspend () -> PlaybackRequest,
    ) {
        flight.job = scope.launch {
            try {
                val request = producer()
                completeSuccess(key, flight, request)
            } catch (error: CancellationException) {
                completeFailure(key, flight, error)
                throw error
            } catch (error: Throwable) {
                completeFailure(key, flight, error)
            }
        }
    }

    @Synchronized
    private fun completeSuccess(
        key: PlaybackRequestPrefetchKey,
        flight: Flight,
        request: PlaybackRequest,
    ) {
        // A flight that was evicted, replaced or invalidated must not publish its result.
        if (flights[key] !== flight || flight.epoch != epoch) return
        flights.remove(key)
        if (!flight.claimedByTake) {
            // With the default capacity of 4, storing a fifth result first drops the earliest
            // stored one.
            while (cache.size >= maxEntries) {
                val iterator = cache.entries.iterator()
                if (!iterator.hasNext()) break
                iterator.next()
                iterator.remove()
            }
            // The TTL counts from completion, not from when `warm` was called.
            cache[key] = Cached(request, storedAtMillis = clockMillis())
        }
        flight.result.complete(request)
    }

    @Synchronized
    private fun completeFailure(
        key: PlaybackRequestPrefetchKey,
        flight: Flight,
        error: Throwable,
    ) {
        // No epoch check is needed here, because `invalidate` already removed the flight from the
        // map.
        if (flights[key] !== flight) return
        flights.remove(key)
        flight.result.completeExceptionally(error)
    }

    private fun prune(now: Long) {
        val cacheIterator = cache.entries.iterator()
        while (cacheIterator.hasNext()) {
            // With the default 120000 ms TTL, an entry stored at 1000 expires for any `now` >=
            // 121000.
            if (now - cacheIterator.next().value.storedAtMillis >= ttlMillis) {
                cacheIterator.remove()
            }
        }

        val flightIterator = flights.entries.iterator()
        while (flightIterator.hasNext()) {
            val flight = flightIterator.next().value
            // A producer that runs too long is removed and cancelled the same way as one evicted
            // for capacity.
            if (now - flight.startedAtMillis >= maxFlightAgeMillis) {
                flightIterator.remove()
                flight.result.cancel()
                flight.job?.cancel()
            }
        }
    }

    private data class Cached(
        val request: PlaybackRequest,
        val storedAtMillis: Long,
    )

    // `claimedByTake` and `job` are mutable. `claimedByTake` is set under the lock, and `job` is
    // set once the producer is launched.
    private data class Flight(
        val result: CompletableDeferred<PlaybackRequest>,
        val startedAtMillis: Long,
        val epoch: Long,
        var claimedByTake: Boolean,
        var job: Job? = null,
    )

    companion object {
        const val DEFAULT_TTL_MILLIS = 2 * 60_000L
        const val DEFAULT_MAX_ENTRIES = 4
        const val DEFAULT_MAX_IN_FLIGHT = 2
        const val DEFAULT_MAX_FLIGHT_AGE_MILLIS = 2 * 60_000L
    }
}
