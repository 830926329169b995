/*
 * Serves http(s) GET requests from PersistentImageCache and fills it from the network. Other
 * requests pass through unchanged. Because the authorizer's scope is part of the cache identity,
 * it is looked up before checking disk. A hit becomes a synthetic 200 response. A miss takes a
 * per-identity lock, checks disk again, fetches with the authorization headers, stores non-empty
 * successful bodies and returns them rebuilt from the buffered bytes.
 */
package com.quanebex.visink.image

import com.quanebex.visink.core.artwork.ArtworkRequestAuthorizer

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

import okio.buffer
import okio.source

/**
 * OkHttp-level disk cache for http(s) GET image requests. Cached files are
 * served directly; successful responses are stored under the URL's cache
 * identity, which includes the artwork cache scope of its authorization.
 * Concurrent requests for the same identity are serialized.
 */
class PersistentImageCacheInterceptor(
    private val cache: PersistentImageCache,
    private val authorizer: ArtworkRequestAuthorizer = ArtworkRequestAuthorizer.Unavailable,
) : Interceptor {
    /**
     * Maps each cache identity to a lock object shared by the requests in flight for it.
     */
    private val requestLocks = ConcurrentHashMap<String, Any>()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val canonicalUrl = PersistentImageCache.canonicalUrl(request.url.toString())
            ?: return chain.proceed(request)
        if (request.method != "GET") return chain.proceed(request)

        // The scope must be known before any lookup, since it changes the file name.
        val authorization = authorizer.authorizationFor(canonicalUrl)
        val cacheScope = authorization?.cacheScope
        val identity = requireNotNull(PersistentImageCache.cacheIdentity(canonicalUrl, cacheScope))
        // This first check runs without a lock, so hits never wait.
        cache.fileFor(canonicalUrl, cacheScope)
            ?.takeIf { it.isFile && it.length() > 0L }
            ?.let { return fileResponse(request, it) }

        // computeIfAbsent gives concurrent callers for the same identity one shared object, so one
        // fetches while the others wait.
        val lock = requestLocks.computeIfAbsent(identity) { Any() }
        try {
            return synchronized(lock) {
                // A waiting request checks again here and is served the file the previous lock
                // holder wrote.
                cache.fileFor(canonicalUrl, cacheScope)
                    ?.takeIf { it.isFile && it.length() > 0L }
                    ?.let { return fileResponse(request, it) }

                val upstream = request.newBuilder()
                // Authorization headers are added only to the network request.
                authorization?.apply(upstream::header)
                val response = chain.proceed(upstream.build())
                if (!response.isSuccessful) return response
                val body = response.body ?: return response
                val contentType = body.contentType()
                // bytes() reads the whole body into memory and consumes it, so the response is
                // rebuilt with a new body from those bytes.
                val bytes = body.bytes()
                // The response is returned even if storing fails.
                if (bytes.isNotEmpty()) cache.write(canonicalUrl, bytes, cacheScope)
                response.newBuilder()
                    .body(bytes.toResponseBody(contentType))
                    .build()
            }
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this lock
            // object.
            requestLocks.remove(identity, lock)
        }
    }

    private fun fileResponse(request: Request, file: File): Response {
        // The file is opened here and stays open until the response body is closed. No content
        // type is set.
        val source = file.source().buffer()
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("OK")
            .header(CACHE_SOURCE_HEADER, DISK_CACHE_SOURCE)
            .body(source.asResponseBody(null, file.length()))
            .build()
    }

    companion object {
        /**
         * This header marks responses that were served from disk.
         */
        const val CACHE_SOURCE_HEADER = "X-VisInk-Image-Cache"
        const val DISK_CACHE_SOURCE = "disk"
    }
}
