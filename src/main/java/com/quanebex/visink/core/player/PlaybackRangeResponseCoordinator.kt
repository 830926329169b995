/*
 * Writes a requested byte range to an output stream front to back. Each leading span is served
 * from the cache when it is cached and from the origin when it is a hole. Origin bodies are
 * validated against the current identity and copied both to the output and into a cache write
 * transaction. The identity from each origin response keys the steps that follow. Every read and
 * the final commit are checked against a generation lease, so a superseded response stops with an
 * IOException. On success it checks the byte count, reports telemetry to the optional observer and
 * returns the result.
 */
package com.quanebex.visink.core.player

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

class PlaybackRangeResponseCoordinator(
    private val cache: PlaybackRangeCacheStore,
    private val origin: PlaybackRangeOrigin,
    private val generations: PlaybackRangeGenerationCoordinator,
    private val copyBufferBytes: Int = DEFAULT_COPY_BUFFER_BYTES,
    private val observer: PlaybackRangeResponseObserver? = null,
    private val elapsedRealtimeMs: () -> Long =
        { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) }
) {
    init {
        // A zero buffer would make every read ask for zero bytes, and copyExactlyTo would loop
        // with no progress.
        require(copyBufferBytes > 0)
    }

    @Throws(IOException::class)
    fun respond(
        requested: PlaybackByteRange,
        identity: PlaybackRepresentationIdentity,
        output: OutputStream,
        lease: PlaybackRangeGenerationCoordinator.Lease
    ): PlaybackRangeResponseResult {
        // Holds elapsedRealtimeMs at entry; markFirstChunk subtracts it to get the first-chunk
        // latency in milliseconds.
        val startNanos = elapsedRealtimeMs()
        var firstChunkSource: PlaybackRangeFirstChunkSource? = null
        var firstChunkMs: Long? = null
        var cachedBytes = 0L
        var originBytes = 0L
        var cursor = requested.startInclusive
        var emittedBytes = 0L
        var currentIdentity = identity
        val servedRanges = mutableListOf<PlaybackByteRange>()

        // Called after every chunk write, but only the first call records the source and latency.
        // For example, a start of 1000 and a first write at 1012 gives 12. A clock reading below
        // the start gives 0.
        fun markFirstChunk(source: PlaybackRangeFirstChunkSource) {
            if (firstChunkSource != null) return
            firstChunkSource = source
            val elapsed = elapsedRealtimeMs() - startNanos
            firstChunkMs = elapsed.coerceAtLeast(0)
        }

        // Each pass serves one span starting at cursor, then plans the remaining tail again with
        // the current identity. For example, a request for [0,300) with [0,100) cached serves 100
        // cached bytes, then plans a hole from 100.
        while (cursor < requested.endExclusive) {
            ensureCurrent(lease)
            val tail = PlaybackByteRange(cursor, requested.endExclusive)
            val cached = cache.cachedRanges(currentIdentity, tail)
            // Only the first planned span is used, and first() throws if the planner returns no
            // spans.
            val firstSpan = PlaybackCacheSpanPlanner.plan(tail, cached).first()

            when (firstSpan.kind) {
                PlaybackCacheSpanKind.Cached -> {
                    // If openCached returns null, nothing is written and the loop plans again from
                    // the same cursor.
                    cache.openCached(currentIdentity, firstSpan.range)?.use { source ->
                        source.input.copyExactlyTo(
                            output = output,
                            expectedBytes = firstSpan.range.length,
                            lease = lease
                        ) { markFirstChunk(PlaybackRangeFirstChunkSource.Cache) }
                        cursor = firstSpan.range.endExclusive
                        emittedBytes += firstSpan.range.length
                        cachedBytes += firstSpan.range.length
                    }
                }

                PlaybackCacheSpanKind.Hole -> {
                    // After the first origin span, the If-Range value comes from the identity of
                    // the last response rather than from the caller's identity.
                    origin.open(
                        range = firstSpan.range,
                        ifRange = currentIdentity.strongIfRangeValue()
                    ).use { responseBody ->
                        val validation = PlaybackRepresentationValidator.validate(
                            requested = firstSpan.range,
                            previousIdentity = currentIdentity,
                            response = responseBody.response
                        )
                        // Cached spans for the resource key are dropped only when the rejection
                        // marks them unusable, and then the whole response fails.
                        if (validation is PlaybackRangeValidation.Rejected) {
                            if (validation.invalidateReusableSpans) {
                                cache.invalidate(currentIdentity.resourceKey)
                            }
                            throw PlaybackRangeResponseException(validation)
                        }

                        // The response's own range wins over the planned hole, and cursor and
                        // counters advance by it, so an origin span that returns a different
                        // length changes the next tail.
                        val servedRange = responseBody.response.range ?: firstSpan.range
                        // From here on, the response's identity, marked not provisional, keys later
                        // cache lookups, writes and If-Range values.
                        currentIdentity = responseBody.response.identity.copy(provisional = false)
                        cache.beginWrite(currentIdentity, servedRange).use { transaction ->
                            try {
                                responseBody.input.copyExactlyTo(
                                    output = output,
                                    expectedBytes = servedRange.length,
                                    lease = lease,
                                    transaction = transaction
                                ) { markFirstChunk(PlaybackRangeFirstChunkSource.Origin) }
                            } catch (exception: Throwable) {
                                // Any failure aborts the transaction before the exception
                                // propagates, so a failed span does not reach the commit in
                                // copyExactlyTo.
                                transaction.abort()
                                throw exception
                            }
                        }
                        // Only origin spans are recorded, so originHoleCount excludes cache
                        // spans.
                        servedRanges += servedRange
                        cursor = servedRange.endExclusive
                        emittedBytes += servedRange.length
                        originBytes += servedRange.length
                    }
                }
            }
        }

        // Catches spans that ran past or short of the request; for example, 100 cached plus 200
        // origin bytes for [0,300) passes.
        check(emittedBytes == requested.length) {
            "Response emitted $emittedBytes bytes for declared ${requested.length}."
        }
        // With an observer set, an empty requested range reaches here with no first chunk
        // recorded, so requireNotNull throws.
        observer?.onCompleted(
            PlaybackRangeResponseTelemetry(
                requestedRange = requested,
                firstChunkSource = requireNotNull(firstChunkSource),
                firstChunkLatencyMs = requireNotNull(firstChunkMs),
                cacheBytes = cachedBytes,
                originBytes = originBytes,
                originHoleCount = servedRanges.size
            )
        )
        return PlaybackRangeResponseResult(
            bytesWritten = emittedBytes,
            originRanges = servedRanges,
            finalIdentity = currentIdentity
        )
    }

    // Copies exactly expectedBytes from this stream and checks the lease before every read. An
    // early end of stream throws, and zero-byte reads are simply retried. With a transaction, each
    // chunk also goes to the cache.
    private fun InputStream.copyExactlyTo(
        output: OutputStream,
        expectedBytes: Long,
        lease: PlaybackRangeGenerationCoordinator.Lease,
        transaction: PlaybackCacheWriteTransaction? = null,
        onBytes: () -> Unit
    ): Long {
        val buffer = ByteArray(copyBufferBytes)
        var copied = 0L
        while (copied < expectedBytes) {
            ensureCurrent(lease)
            // Each read is capped at the buffer size and at the bytes still owed. For example, a
            // 64 KiB buffer and 100,000 expected bytes read 65,536, then 34,464.
            val wanted = minOf(buffer.size.toLong(), expectedBytes - copied).toInt()
            val read = read(buffer, 0, wanted)
            if (read < 0) throw IOException("Range body ended with ${expectedBytes - copied} bytes missing.")
            if (read == 0) continue

            val isCompleteBody = copied + read.toLong() == expectedBytes
            if (transaction == null) {
                output.write(buffer, 0, read)
                onBytes()
            } else if (isCompleteBody) {
                // The last chunk is written and the transaction committed under the generation
                // lock, so a stale generation cannot commit.
                val commitIsCurrent = generations.runIfCurrent(lease) {
                    output.write(buffer, 0, read)
                    onBytes()
                    transaction.write(buffer, 0, read)
                    transaction.commit()
                }
                // A false result means the lease was superseded or cancelled, so the last chunk
                // was neither sent nor committed.
                if (!commitIsCurrent) throw IOException("Stale range response generation.")
            } else {
                // Chunks before the last one go to the output and the transaction outside the
                // generation lock.
                output.write(buffer, 0, read)
                onBytes()
                transaction.write(buffer, 0, read)
            }
            copied += read.toLong()
        }
        return copied
    }

    private fun ensureCurrent(lease: PlaybackRangeGenerationCoordinator.Lease) {
        // Stale leases raise a plain IOException, unlike validation failures, which raise
        // PlaybackRangeResponseException.
        if (!generations.isCurrent(lease)) throw IOException("Stale range response generation.")
    }

    private companion object {
        /**
         * 64 KiB per read, and per output and cache write.
         */
        const val DEFAULT_COPY_BUFFER_BYTES = 64 * 1024
    }
}
