/*
 * Keeps byte ranges of playback representations as span files in one directory, indexed by an
 * in-memory record list, and evicts the least recently accessed unpinned spans once valid bytes
 * exceed the capacity. Writes go through a transaction that streams into a temporary .part file;
 * on commit it checks the byte count, syncs the file and renames it to a .span file before a
 * record is added. Reads assemble full coverage of a requested range from one or more spans and
 * pin each span. They return a lease whose stream chains per-span file streams; closing the lease
 * unpins the spans. Record state is guarded by the store's monitor, and invalidation and close
 * delay deleting pinned spans until their last release.
 */
package com.quanebex.visink.core.player

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

internal class PlaybackDiskRangeCacheStore(
    private val directory: File,
    private val capacityBytes: Long,
) : PlaybackRangeCacheStore, Closeable {
    /**
     * Starts empty, so span files already present in the directory are not indexed.
     */
    private val records = ArrayList<SpanRecord>()
    /**
     * Monotonic stamp used as the last-access time for eviction; sequence only keeps span file
     * names unique when identity and range repeat.
     */
    private val clock = AtomicLong()
    private val sequence = AtomicLong()
    private var closed = false

    init {
        // Zero is allowed; every committed span is then evicted at once unless it is pinned.
        require(capacityBytes >= 0L)
        check(directory.isDirectory || directory.mkdirs()) {
            "Range cache directory could not be created."
        }
    }

    @Synchronized
    override fun cachedRanges(
        identity: PlaybackRepresentationIdentity,
        requested: PlaybackByteRange,
    ): List<PlaybackByteRange> {
        checkOpen()
        // Gives each matching span's intersection separately, in insertion order, so overlapping
        // spans yield overlapping pieces.
        return records.asSequence()
            .filter { !it.invalidated && it.file.isFile && it.identity.sameRepresentation(identity) }
            .mapNotNull { it.range.intersection(requested) }
            .toList()
    }

    override fun openCached(
        identity: PlaybackRepresentationIdentity,
        range: PlaybackByteRange,
    ): PlaybackCachedSpanLease? {
        // Pinning under the same lock as coverage resolution keeps eviction from deleting a chosen
        // file before it is opened.
        val resolved = synchronized(this) {
            checkOpen()
            resolveCoverage(identity, range).also { coverage ->
                coverage ?: return@also
                val accessed = clock.incrementAndGet()
                // Deduplicated so each record is pinned once per lease, matching the single
                // release done when the lease closes.
                coverage.map { it.first }.distinct().forEach { record ->
                    record.pins += 1
                    record.lastAccess = accessed
                }
            }
        } ?: return null

        val streams = ArrayList<InputStream>()
        return try {
            resolved.forEach { (record, segment) ->
                val stream = FileInputStream(record.file)
                // Seeks to the segment's offset within the span file. For a span 1000–5000 and
                // segment 3000–4000, this is position 2000, limited to 1000 bytes.
                stream.channel.position(segment.startInclusive - record.range.startInclusive)
                streams += LimitedInputStream(stream, segment.length)
            }
            DiskSpanLease(SequenceInputStream(Collections.enumeration(streams))) {
                releasePins(resolved.map { it.first }.distinct())
            }
        } catch (error: Throwable) {
            // If any file fails to open, the streams already opened are closed and the pins are
            // dropped before rethrowing.
            streams.forEach { runCatching { it.close() } }
            releasePins(resolved.map { it.first }.distinct())
            throw error
        }
    }

    override fun beginWrite(
        identity: PlaybackRepresentationIdentity,
        range: PlaybackByteRange,
    ): PlaybackCacheWriteTransaction {
        // Only the closed check is locked; the temporary file is created outside the monitor.
        synchronized(this) { checkOpen() }
        val temp = File.createTempFile("range-", ".part", directory)
        return DiskWriteTransaction(identity, range, temp)
    }

    @Synchronized
    override fun invalidate(resourceKey: String) {
        checkOpen()
        records.filter { it.identity.resourceKey == resourceKey }.forEach { record ->
            record.invalidated = true
            // Pinned records stay listed but flagged, so lookups skip them and the last release
            // deletes them.
            if (record.pins == 0) deleteRecord(record)
        }
    }

    override fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
            // Unpinned spans go now. Pinned ones are flagged so their release deletes them, and
            // .part files of unfinished transactions are removed.
            records.filter { it.pins == 0 }.toList().forEach(::deleteRecord)
            records.filter { it.pins > 0 }.forEach { it.invalidated = true }
            directory.listFiles()?.filter { it.extension == "part" }?.forEach {
                runCatching { it.delete() }
            }
        }
    }

    @Synchronized
    internal fun cachedByteCount(): Long =
        records.filter { !it.invalidated && it.file.isFile }.sumOf { it.range.length }

    @Synchronized
    internal fun spanCount(): Int = records.count { !it.invalidated && it.file.isFile }

    private fun resolveCoverage(
        identity: PlaybackRepresentationIdentity,
        requested: PlaybackByteRange,
    ): List<Pair<SpanRecord, PlaybackByteRange>>? {
        val candidates = records.filter {
            !it.invalidated &&
                it.file.isFile &&
                it.identity.sameRepresentation(identity) &&
                it.range.intersection(requested) != null
        }
        val coverage = ArrayList<Pair<SpanRecord, PlaybackByteRange>>()
        var position = requested.startInclusive
        // At each position, take the covering span that reaches furthest; a gap means no full coverage.
        while (position < requested.endExclusive) {
            val cursor = position
            val next = candidates.asSequence()
                .filter { it.range.startInclusive <= cursor && it.range.endExclusive > cursor }
                .maxByOrNull { it.range.endExclusive }
                ?: return null
            // Requesting 0–100 with spans 0–60 and 40–120 gives segment 0–60, then at 60 the
            // second span gives 60–100.
            val nextEnd = minOf(next.range.endExclusive, requested.endExclusive)
            coverage += next to PlaybackByteRange(position, nextEnd)
            position = nextEnd
        }
        return coverage
    }

    @Synchronized
    private fun releasePins(pinned: List<SpanRecord>) {
        pinned.forEach { record ->
            check(record.pins > 0) { "Range cache lease released more than once." }
            record.pins -= 1
            if (record.pins == 0 && record.invalidated) deleteRecord(record)
        }
        // Trimming runs here as well, because spans that were pinned during a commit could not be
        // evicted then.
        trimToCapacity()
    }

    @Synchronized
    private fun commit(
        identity: PlaybackRepresentationIdentity,
        range: PlaybackByteRange,
        temporary: File,
    ) {
        checkOpen()
        val target = File(
            directory,
            "${stableKey(identity)}-${range.startInclusive}-${range.endExclusive}-${sequence.incrementAndGet()}.span",
        )
        // The rename stays within one directory; on failure the transaction's catch deletes the
        // temporary file.
        if (!temporary.renameTo(target)) throw IOException("Range cache atomic rename failed.")
        // A commit for an already cached range adds another record; older copies stay until
        // evicted.
        records += SpanRecord(identity, range, target, clock.incrementAndGet())
        trimToCapacity()
    }

    private fun trimToCapacity() {
        // Evicts the oldest unpinned span each pass. It stops when only pinned spans remain, so
        // the total can stay above capacity.
        while (records.filter { !it.invalidated }.sumOf { it.range.length } > capacityBytes) {
            val candidate = records.asSequence().filter { it.pins == 0 }.minByOrNull { it.lastAccess }
                ?: break
            deleteRecord(candidate)
        }
    }

    private fun deleteRecord(record: SpanRecord) {
        records.remove(record)
        // The record is dropped even if the file cannot be deleted.
        runCatching { record.file.delete() }
    }

    private fun checkOpen() {
        check(!closed) { "Range cache store is closed." }
    }

    private fun stableKey(identity: PlaybackRepresentationIdentity): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The NUL separator keeps key and session boundaries distinct; 12 digest bytes give a
        // 24-character hex prefix.
        val bytes = digest.digest("${identity.resourceKey}\u0000${identity.sessionIdentity}".toByteArray())
        return bytes.take(12).joinToString("") { "%02x".format(it) }
    }

    private data class SpanRecord(
        val identity: PlaybackRepresentationIdentity,
        val range: PlaybackByteRange,
        val file: File,
        var lastAccess: Long,
        var pins: Int = 0,
        var invalidated: Boolean = false,
    )

    private class DiskSpanLease(
        override val input: InputStream,
        private val onClose: () -> Unit,
    ) : PlaybackCachedSpanLease {
        private val closed = AtomicBoolean(false)

        override fun close() {
            // Closing twice does nothing, and the pins are released even if closing the stream
            // throws.
            if (!closed.compareAndSet(false, true)) return
            try {
                input.close()
            } finally {
                onClose()
            }
        }
    }

    private inner class DiskWriteTransaction(
        private val identity: PlaybackRepresentationIdentity,
        private val range: PlaybackByteRange,
        private val temporary: File,
    ) : PlaybackCacheWriteTransaction {
        /**
         * The temporary file is opened as soon as the transaction is constructed.
         */
        private val output = FileOutputStream(temporary)
        private val terminal = AtomicBoolean(false)
        private var bytesWritten = 0L

        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            check(!terminal.get()) { "Range cache transaction is terminal." }
            output.write(buffer, offset, length)
            bytesWritten += length
        }

        override fun commit() {
            // The transaction becomes terminal before validation, so a failed commit cannot be
            // retried; a short write throws and discards the temporary file.
            check(terminal.compareAndSet(false, true)) { "Range cache transaction is terminal." }
            try {
                check(bytesWritten == range.length) {
                    "Range cache transaction wrote $bytesWritten of ${range.length} bytes."
                }
                output.flush()
                // Syncing before the rename keeps a visible .span file from holding unwritten
                // data.
                output.fd.sync()
                output.close()
                this@PlaybackDiskRangeCacheStore.commit(identity, range, temporary)
            } catch (error: Throwable) {
                runCatching { output.close() }
                runCatching { temporary.delete() }
                throw error
            }
        }

        override fun abort() {
            if (!terminal.compareAndSet(false, true)) return
            runCatching { output.close() }
            runCatching { temporary.delete() }
        }

        override fun close() {
            // After commit or abort this does nothing; otherwise it discards the partial write.
            if (!terminal.get()) abort()
        }
    }

    private class LimitedInputStream(
        delegate: InputStream,
        private var remaining: Long,
    ) : FilterInputStream(delegate) {
        override fun read(): Int {
            if (remaining == 0L) return -1
            // Reports end of stream at the limit even when the file holds more bytes.
            return super.read().also { if (it >= 0) remaining -= 1 }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (remaining == 0L) return -1
            // Clamps each read so it never passes the segment's end.
            val requested = min(length.toLong(), remaining).toInt()
            return super.read(buffer, offset, requested).also { count ->
                if (count > 0) remaining -= count
            }
        }
    }
}
