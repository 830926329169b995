/*
 * Serves one media resource and optional subtitle resources to a local player as plain HTTP/1.1 on
 * a loopback socket bound to a system-chosen port. A dedicated accept thread hands each connection
 * to a small worker pool. Each worker reads one request, routes it by a random path token, answers
 * it and closes the socket. Media requests are reduced to a single byte range; the headers are
 * written here and the body is delegated to the response coordinator under a generation lease
 * whose cancel callback closes the socket. The identity returned by each response feeds the next
 * range request, and errors land in a failure slot that the player drains.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.LibVlcExternalSubtitle
import com.quanebex.visink.core.player.LibVlcPlaybackSource
import com.quanebex.visink.core.player.PlaybackBackendFailureKind
import com.quanebex.visink.core.player.PlaybackByteRange
import com.quanebex.visink.core.player.PlaybackRangeCacheStore
import com.quanebex.visink.core.player.PlaybackRangeGenerationCoordinator
import com.quanebex.visink.core.player.PlaybackRangeOrigin
import com.quanebex.visink.core.player.PlaybackRangeResponseCoordinator
import com.quanebex.visink.core.player.PlaybackRangeResponseException
import com.quanebex.visink.core.player.PlaybackRangeResponseObserver
import com.quanebex.visink.core.player.PlaybackRepresentationIdentity

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 只监听 127.0.0.1 的本地 Range 代理。
 *
 * VLC 只看到普通 HTTP/1.1 Range 语义。每个媒体 GET 连接绑定独立播放代，播放代被取消或代理关闭时
 * 会关闭对应 socket。支持单个闭区间、开放区间和 suffix-range；多区间请求被拒绝。
 */
internal class PlaybackLoopbackRangeProxy(
    private val totalLength: Long,
    initialIdentity: PlaybackRepresentationIdentity,
    cache: PlaybackRangeCacheStore,
    origin: PlaybackRangeOrigin,
    override val audioTrackIds: List<String>,
    override val subtitleTrackIds: List<String>,
    subtitleOrigins: Map<String, PlaybackHttpResourceOrigin> = emptyMap(),
    contentType: String = "application/octet-stream",
    responseObserver: PlaybackRangeResponseObserver? = null,
) : LibVlcPlaybackSource, Closeable {
    private val closed = AtomicBoolean(false)
    /**
     * Holds at most one pending failure. Most paths use compareAndSet so the earliest failure is
     * kept, but origin transport errors overwrite it with their own kind. consumeFailureKind
     * clears it.
     */
    private val failureKind = AtomicReference<PlaybackBackendFailureKind?>(null)
    /**
     * Replaced after each media response that completes normally, so a later range request starts
     * from the latest identity.
     */
    private val identity = AtomicReference(initialIdentity)
    private val generations = PlaybackRangeGenerationCoordinator()
    private val coordinator = PlaybackRangeResponseCoordinator(
        cache = cache,
        origin = origin,
        generations = generations,
        observer = responseObserver,
    )
    /**
     * A random path prefix shared by every route. A request whose path lacks it gets 404.
     */
    private val routeToken = randomToken()
    private val normalizedContentType = safeHeaderValue(contentType, "application/octet-stream")
    /**
     * Each subtitle gets its own random path segment, which handleSubtitle matches by a linear
     * scan.
     */
    private val subtitleRoutes = subtitleOrigins.map { (trackId, subtitleOrigin) ->
        SubtitleRoute(
            trackId = trackId,
            origin = subtitleOrigin,
            opaquePath = randomToken(),
        )
    }
    /**
     * Port 0 lets the system pick a free port, which the URLs below read back through
     * server.localPort.
     */
    private val server = ServerSocket(
        0,
        ACCEPT_BACKLOG,
        InetAddress.getByName(LOOPBACK_HOST),
    )
    /**
     * Tracks live connections so that close() can close the ones still being served.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * At most four connections are handled at once. Further accepted sockets wait in the
     * executor's queue.
     */
    private val workers = Executors.newFixedThreadPool(MAX_CLIENT_WORKERS) { runnable ->
        Thread(runnable, "visink-vlc-loopback-worker").apply { isDaemon = true }
    }
    private val acceptThread = Thread(::acceptLoop, "visink-vlc-loopback-accept").apply {
        isDaemon = true
    }

    init {
        // The length must be positive and match the initial identity. The accept thread starts
        // only after both checks pass.
        require(totalLength > 0L)
        require(initialIdentity.totalLength == totalLength)
        acceptThread.start()
    }

    override val localPlaybackUrl: String =
        "http://$LOOPBACK_HOST:${server.localPort}/$routeToken/media"

    override val externalSubtitles: List<LibVlcExternalSubtitle> = subtitleRoutes.map { route ->
        LibVlcExternalSubtitle(
            trackId = route.trackId,
            localUrl = "http://$LOOPBACK_HOST:${server.localPort}/$routeToken/subtitle/${route.opaquePath}",
        )
    }

    /**
     * Returns the pending failure and clears it, so each failure is reported once.
     */
    override fun consumeFailureKind(): PlaybackBackendFailureKind? =
        failureKind.getAndSet(null)

    override fun close() {
        // Makes close() idempotent; later calls return immediately.
        if (!closed.compareAndSet(false, true)) return
        generations.cancelActive()
        // Closing the server socket makes the blocked accept() throw. Because closed is already
        // true, acceptLoop exits without recording a failure.
        runCatching { server.close() }
        for (socket in sockets) runCatching { socket.close() }
        // Interrupts running workers, then waits at most two seconds for the accept thread.
        workers.shutdownNow()
        runCatching { acceptThread.join(THREAD_JOIN_TIMEOUT_MS) }
    }

    private fun acceptLoop() {
        while (!closed.get()) {
            val socket = try {
                server.accept()
            } catch (_: SocketException) {
                if (!closed.get()) {
                    // An accept error while still open is recorded as Network, unless another
                    // failure is already pending.
                    failureKind.compareAndSet(null, PlaybackBackendFailureKind.Network)
                }
                return
            } catch (_: IOException) {
                if (!closed.get()) {
                    failureKind.compareAndSet(
                        null,
                        PlaybackBackendFailureKind.Network,
                    )
                }
                return
            }
            // The socket is registered before it is submitted so that close() can reach it while
            // it waits in the queue or runs.
            sockets += socket
            try {
                workers.execute {
                    try {
                        handle(socket)
                    } finally {
                        sockets -= socket
                        runCatching { socket.close() }
                    }
                }
            } catch (_: RejectedExecutionException) {
                // Rejection happens once the pool is shut down. The socket is closed here and the
                // loop ends.
                sockets -= socket
                runCatching { socket.close() }
                return
            }
        }
    }

    private fun handle(socket: Socket) {
        // Reads that stall longer than 15 seconds fail with an exception instead of blocking a
        // worker.
        socket.soTimeout = CLIENT_READ_TIMEOUT_MS
        val request = readRequest(socket) ?: return
        // The query is ignored for routing. For example, "/<token>/media?x=1" still reaches
        // handleMedia.
        val path = request.target.substringBefore('?')
        when {
            path == "/$routeToken/media" -> handleMedia(socket, request)
            path.startsWith("/$routeToken/subtitle/") -> handleSubtitle(socket, request, path)
            else -> writeStatus(socket, 404, "Not Found")
        }
    }

    private fun handleMedia(socket: Socket, request: LocalRequest) {
        if (request.method !in setOf("GET", "HEAD")) {
            writeStatus(socket, 405, "Method Not Allowed")
            return
        }
        // No Range header yields a 200 for the whole resource, and a malformed or unsatisfiable
        // header yields 416.
        val localRange = parseRange(request.headers["range"])
        if (localRange == null) {
            writeRangeNotSatisfiable(socket)
            return
        }
        val output = BufferedOutputStream(socket.getOutputStream())
        // The status and headers are flushed before any body byte. After that, failures can no
        // longer change the status code.
        writeMediaHeaders(output, localRange)
        if (request.method == "HEAD") {
            output.flush()
            return
        }

        // 播放代被取消时关闭当前 socket。
        val generation = generations.begin {
            runCatching { socket.close() }
        }
        try {
            // 保存最终身份，供后续 range 请求使用。
            val response = coordinator.respond(
                requested = localRange.range,
                identity = identity.get(),
                output = output,
                lease = generation,
            )
            // Stored only when respond returns normally, so a failed response leaves the previous
            // identity in place.
            identity.set(response.finalIdentity)
            output.flush()
        } catch (error: PlaybackOriginTransportException) {
            // Overwrites any pending failure with the specific kind reported by the origin.
            failureKind.set(error.kind)
        } catch (_: PlaybackRangeResponseException) {
            // 响应头已写出，不能再改写状态码。
            failureKind.compareAndSet(null, PlaybackBackendFailureKind.Network)
        } catch (_: IOException) {
            // A socket closed by cancelling this generation, or by close(), also surfaces as
            // IOException. Such errors are not reported.
            if (generations.isCurrent(generation) && !closed.get()) {
                failureKind.compareAndSet(null, PlaybackBackendFailureKind.Network)
            }
        } finally {
            // Releases the lease on every path, including after errors.
            generations.close(generation)
        }
    }

    private fun handleSubtitle(socket: Socket, request: LocalRequest, path: String) {
        if (request.method !in setOf("GET", "HEAD")) {
            writeStatus(socket, 405, "Method Not Allowed")
            return
        }
        // Takes the last path segment. For example, "/<token>/subtitle/abc" yields "abc".
        val opaquePath = path.substringAfterLast('/')
        val route = subtitleRoutes.firstOrNull { it.opaquePath == opaquePath }
        if (route == null) {
            writeStatus(socket, 404, "Not Found")
            return
        }
        try {
            // use() closes the opened subtitle resource after the copy. Once open succeeds, the
            // status is always 200.
            route.origin.open().use { subtitle ->
                val output = BufferedOutputStream(socket.getOutputStream())
                writeAscii(output, "HTTP/1.1 200 OK\r\n")
                writeAscii(
                    output,
                    "Content-Type: ${safeHeaderValue(subtitle.contentType, "text/plain; charset=utf-8")}\r\n",
                )
                // 负长度视为未知，不写 Content-Length。
                val length = subtitle.contentLength?.takeIf { it >= 0L }
                if (length != null) writeAscii(output, "Content-Length: $length\r\n")
                writeAscii(output, "Cache-Control: no-store\r\nConnection: close\r\n\r\n")
                if (request.method == "GET") {
                    // HEAD receives only the headers.
                    subtitle.input.copyTo(output, bufferSize = SUBTITLE_COPY_BUFFER_BYTES)
                }
                output.flush()
            }
        } catch (error: PlaybackOriginTransportException) {
            failureKind.set(error.kind)
        } catch (_: IOException) {
            failureKind.compareAndSet(null, PlaybackBackendFailureKind.Network)
        }
    }

    private fun readRequest(socket: Socket): LocalRequest? {
        val reader = BufferedReader(
            InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII),
            HEADER_BUFFER_BYTES,
        )
        // End of stream, or a request line longer than 8192 characters, drops the connection
        // without a response.
        val requestLine = reader.readLine()?.takeIf { it.length <= HEADER_BUFFER_BYTES } ?: return null
        val parts = requestLine.split(' ')
        // For example, "GET /x HTTP/1.1" splits into exactly three parts. Extra spaces or a
        // missing version are answered with 400.
        if (parts.size != 3 || !parts[2].startsWith("HTTP/")) {
            writeStatus(socket, 400, "Bad Request")
            return null
        }
        val headers = mutableMapOf<String, String>()
        // Reads at most 64 header lines, and the blank line ends the headers. If no blank line
        // arrives within that count, the answer is 431.
        repeat(MAX_HEADER_COUNT) {
            val line = reader.readLine() ?: return null
            if (line.isEmpty()) {
                return LocalRequest(
                    method = parts[0].uppercase(Locale.ROOT),
                    target = parts[1],
                    headers = headers,
                )
            }
            if (line.length > HEADER_BUFFER_BYTES || ':' !in line) {
                writeStatus(socket, 400, "Bad Request")
                return null
            }
            // Names are lowercased so that the "range" lookup ignores case. A repeated name keeps
            // its last value.
            headers[line.substringBefore(':').trim().lowercase(Locale.ROOT)] =
                line.substringAfter(':').trim()
        }
        writeStatus(socket, 431, "Request Header Fields Too Large")
        return null
    }

    /**
     * With totalLength 1000: "bytes=0-499" gives [0,500), "bytes=900-" gives [900,1000),
     * "bytes=-100" gives [900,1000), "bytes=-5000" gives [0,1000), "bytes=500-2000" is clipped to
     * [500,1000), and "bytes=1000-" returns null, which means 416.
     */
    private fun parseRange(value: String?): LocalRange? {
        if (value == null) {
            return LocalRange(200, PlaybackByteRange(0L, totalLength))
        }
        // Multi-range requests are rejected outright.
        if (',' in value) return null
        val match = BYTE_RANGE.matchEntire(value.trim()) ?: return null
        val startText = match.groupValues[1]
        val endText = match.groupValues[2]
        val range = if (startText.isNotEmpty()) {
            // Digits too large for a Long make toLongOrNull return null, which leads to 416.
            val start = startText.toLongOrNull() ?: return null
            if (start >= totalLength) return null
            val endExclusive = endText.toLongOrNull()?.let { inclusiveEnd ->
                if (inclusiveEnd == Long.MAX_VALUE) return null
                inclusiveEnd + 1L
            } ?: totalLength
            // Rejects an end before the start, such as "bytes=10-5".
            if (endExclusive <= start) return null
            PlaybackByteRange(start, endExclusive.coerceAtMost(totalLength))
        } else {
            // Rejects "bytes=-", which has neither a start nor a suffix length.
            if (endText.isEmpty()) return null
            val suffixLength = endText.toLongOrNull() ?: return null
            if (suffixLength <= 0L) return null
            PlaybackByteRange((totalLength - suffixLength).coerceAtLeast(0L), totalLength)
        }
        return LocalRange(206, range)
    }

    private fun writeMediaHeaders(output: BufferedOutputStream, localRange: LocalRange) {
        val reason = if (localRange.statusCode == 206) "Partial Content" else "OK"
        writeAscii(output, "HTTP/1.1 ${localRange.statusCode} $reason\r\n")
        writeAscii(output, "Accept-Ranges: bytes\r\n")
        writeAscii(output, "Content-Type: $normalizedContentType\r\n")
        writeAscii(output, "Content-Length: ${localRange.range.length}\r\n")
        if (localRange.statusCode == 206) {
            // Content-Range uses an inclusive end. For example, [900,1000) is written as "bytes
            // 900-999/1000".
            val end = localRange.range.endExclusive - 1L
            writeAscii(
                output,
                "Content-Range: bytes ${localRange.range.startInclusive}-$end/$totalLength\r\n",
            )
        }
        writeAscii(output, "Cache-Control: no-store\r\nConnection: close\r\n\r\n")
        output.flush()
    }

    private fun writeRangeNotSatisfiable(socket: Socket) {
        val output = BufferedOutputStream(socket.getOutputStream())
        writeAscii(output, "HTTP/1.1 416 Range Not Satisfiable\r\n")
        // The asterisk form reports only the full length, as 416 responses carry no range.
        writeAscii(output, "Content-Range: bytes */$totalLength\r\n")
        writeAscii(output, "Content-Length: 0\r\nConnection: close\r\n\r\n")
        output.flush()
    }

    private fun writeStatus(socket: Socket, statusCode: Int, reason: String) {
        // Write failures are ignored, because the connection is closed right after.
        runCatching {
            val output = BufferedOutputStream(socket.getOutputStream())
            writeAscii(output, "HTTP/1.1 $statusCode $reason\r\n")
            writeAscii(output, "Content-Length: 0\r\nConnection: close\r\n\r\n")
            output.flush()
        }
    }

    private fun writeAscii(output: BufferedOutputStream, value: String) {
        // Characters outside ASCII become replacement bytes instead of raising an error.
        output.write(value.toByteArray(StandardCharsets.US_ASCII))
    }

    /**
     * Cuts the value at the first CR or LF so it cannot add header lines. A null or blank result
     * uses the fallback.
     */
    private fun safeHeaderValue(value: String?, fallback: String): String =
        value
            ?.substringBefore('\r')
            ?.substringBefore('\n')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: fallback

    /**
     * Pairs the status to send, 200 or 206, with the byte range to serve.
     */
    private data class LocalRange(
        val statusCode: Int,
        val range: PlaybackByteRange,
    )

    /**
     * The method is uppercased, and the header names are lowercased.
     */
    private data class LocalRequest(
        val method: String,
        val target: String,
        val headers: Map<String, String>,
    )

    /**
     * Connects a public track id to its origin and its random URL segment.
     */
    private data class SubtitleRoute(
        val trackId: String,
        val origin: PlaybackHttpResourceOrigin,
        val opaquePath: String,
    )

    private companion object {
        const val LOOPBACK_HOST = "127.0.0.1"
        const val HEADER_BUFFER_BYTES = 8192
        const val MAX_HEADER_LINE_BYTES = 8192
        const val MAX_HEADER_COUNT = 64
        const val ACCEPT_BACKLOG = 8
        const val MAX_CLIENT_WORKERS = 4
        const val CLIENT_READ_TIMEOUT_MS = 15_000
        const val THREAD_JOIN_TIMEOUT_MS = 2_000L
        const val SUBTITLE_COPY_BUFFER_BYTES = 16 * 1024
        /**
         * Group 1 is the start digits and group 2 is the end digits. Either may be empty, and
         * "bytes" matches in any case.
         */
        val BYTE_RANGE = Regex("""bytes=(\d*)-(\d*)""", RegexOption.IGNORE_CASE)

        /**
         * Encodes 32 random bytes as 64 lowercase hex characters.
         */
        fun randomToken(): String {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return bytes.joinToString(separator = "") { byte ->
                "%02x".format(byte.toInt() and 0xFF)
            }
        }
    }
}
