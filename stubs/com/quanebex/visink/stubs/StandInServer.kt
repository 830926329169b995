// Shared stand-in plumbing, standing in for the servers' HTTP layer: JDK HttpServer on 127.0.0.1, routing, JSON, byte ranges.
package com.quanebex.visink.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HttpError(val status: Int, message: String) : RuntimeException(message)

class Call(val exchange: HttpExchange, val path: String, val groups: List<String>) {
    val method: String get() = exchange.requestMethod
    private val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            val (k, v) = (pair.split('=', limit = 2) + "").take(2).map { URLDecoder.decode(it, Charsets.UTF_8) }
            k.lowercase() to v
        }
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }
    val jsonBody by lazy { runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() }

    /** A query value, case-insensitive by name; blank counts as absent. */
    fun param(name: String): String? = query[name.lowercase()]?.takeIf { it.isNotBlank() }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun json(element: JsonElement, status: Int = 200) =
        bytes(Gson().toJson(element).toByteArray(), "application/json; charset=utf-8", status)

    fun text(text: String, type: String = "text/plain; charset=utf-8", status: Int = 200) =
        bytes(text.toByteArray(), type, status)

    fun empty(status: Int = 204) {
        exchange.sendResponseHeaders(status, -1)
        exchange.close()
    }

    fun bytes(data: ByteArray, type: String, status: Int = 200) {
        exchange.responseHeaders.set("Content-Type", type)
        val head = method.equals("HEAD", true)
        if (head) exchange.responseHeaders.set("Content-Length", data.size.toString())
        exchange.sendResponseHeaders(status, if (head || data.isEmpty()) -1 else data.size.toLong())
        if (!head) exchange.responseBody.use { it.write(data) }
        exchange.close()
    }

    /** Serves [data] whole (200) or one `Range: bytes=a-b` slice (206 + Content-Range); 416 when unsatisfiable. */
    fun ranged(data: ByteArray, type: String, etag: String, lastModified: String) {
        val h = exchange.responseHeaders
        h.set("Accept-Ranges", "bytes")
        h.set("ETag", "\"$etag\"")
        h.set("Last-Modified", lastModified)
        val total = data.size
        val range = header("Range") ?: return bytes(data, type)
        // Only one a-b range is honoured. A multi-range header such as bytes=0-1,4-5 does not
        // match and gets the whole body with 200, which HTTP permits, unlike servers that answer
        // such requests with a multipart/byteranges 206.
        val match = Regex("""bytes=(\d*)-(\d*)""").matchEntire(range.trim())
        val (a, b) = match?.destructured ?: return bytes(data, type)
        val start = if (a.isEmpty()) total - (b.toIntOrNull() ?: 0) else a.toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val end = if (a.isEmpty() || b.isEmpty()) total - 1 else minOf(b.toLong(), total - 1L).toInt()
        if (start < 0 || start >= total || start > end) {
            h.set("Content-Range", "bytes */$total")
            return empty(416)
        }
        h.set("Content-Range", "bytes $start-$end/$total")
        bytes(data.copyOfRange(start, end + 1), type, 206)
    }
}

abstract class StandInServer {
    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Unit)

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val requestLog = mutableListOf<String>()

    /** Every request so far as "METHOD /path?query", in arrival order. */
    val requests: List<String> get() = synchronized(requestLog) { requestLog.toList() }

    val port: Int get() = server?.address?.port ?: error("stand-in not started")
    /** Base address, e.g. http://127.0.0.1:40123 (no trailing slash). */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    protected fun route(method: String, pattern: String, handler: (Call) -> Unit) {
        routes += Route(method, Regex(pattern, RegexOption.IGNORE_CASE), handler)
    }

    /** Path as the routes see it (a stand-in may strip a prefix). */
    protected open fun routedPath(path: String): String = path

    @Synchronized
    fun start() {
        if (server != null) return
        val pool = Executors.newCachedThreadPool { r -> Thread(r, javaClass.simpleName).apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = pool
            createContext("/") { dispatch(it) }
            start()
        }
        executor = pool
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun dispatch(exchange: HttpExchange) {
        val path = routedPath(exchange.requestURI.path)
        synchronized(requestLog) {
            requestLog += "${exchange.requestMethod} ${exchange.requestURI.path}" + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
        }
        val method = exchange.requestMethod.let { if (it.equals("HEAD", true)) "GET" else it.uppercase() }
        try {
            val hits = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            if (hits.isEmpty()) throw HttpError(404, "No route for $path")
            val (route, match) = hits.firstOrNull { it.first.method == method } ?: throw HttpError(405, "Method not allowed")
            route.handler(Call(exchange, path, match.groupValues.drop(1)))
        } catch (e: HttpError) {
            Call(exchange, path, emptyList()).text(e.message.orEmpty(), status = e.status)
        } catch (e: Exception) {
            runCatching { Call(exchange, path, emptyList()).text(e.toString(), status = 500) }
        }
    }
}

/** The stand-ins' data files, in the repository's stubs/ folder (or -Dvisink.stubs.dir). */
object StandInFiles {
    val dir: File by lazy {
        System.getProperty("visink.stubs.dir")?.let(::File)
            ?: generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .map { File(it, "stubs") }
                .firstOrNull { File(it, "media-library.json").isFile }
            ?: error("stubs/ folder not found from ${System.getProperty("user.dir")}")
    }

    fun bytes(name: String): ByteArray = File(dir, name).readBytes()
    fun file(name: String): File = File(dir, name)
}

fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
fun digest(algorithm: String, data: ByteArray): String = hex(MessageDigest.getInstance(algorithm).digest(data))
