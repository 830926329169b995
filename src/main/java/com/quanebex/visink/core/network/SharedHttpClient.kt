/*
 * Holds a single OkHttpClient with fixed timeouts and dispatcher limits, so every caller shares
 * one connection pool and one request queue.
 */
package com.quanebex.visink.core.network

import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * App-wide HTTP client, created lazily on first use.
 */
object SharedHttpClient {
    private const val DEFAULT_CONNECT_TIMEOUT_SECONDS = 10L
    private const val DEFAULT_READ_TIMEOUT_SECONDS = 30L
    private const val DEFAULT_WRITE_TIMEOUT_SECONDS = 30L
    private const val MAX_CONCURRENT_REQUESTS = 32
    private const val MAX_CONCURRENT_REQUESTS_PER_HOST = 12

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first callers get the same instance.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(DEFAULT_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .dispatcher(Dispatcher().apply {
                // Asynchronous calls beyond 32 in total, or beyond 12 to one host, wait in the
                // dispatcher's queue until a slot frees.
                maxRequests = MAX_CONCURRENT_REQUESTS
                maxRequestsPerHost = MAX_CONCURRENT_REQUESTS_PER_HOST
            })
            .build()
    }
}
