/*
 * Rewrites each OkHttp request through PlaybackRequestNetworkPolicy: the URL becomes the result of
 * authorize, and the whole header set becomes the output of scopeHeaders for that authorized URL.
 */
package com.quanebex.visink.ui.player

import com.quanebex.visink.core.player.PlaybackRequestNetworkPolicy
import okhttp3.Interceptor
import okhttp3.Response

class PlaybackOriginAuthenticationInterceptor(
    private val networkPolicy: PlaybackRequestNetworkPolicy,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val authorized = networkPolicy.authorize(original.url.toString())
        // A header repeated under one name collapses to its last value.
        val headers = original.headers.names().associateWith { original.header(it).orEmpty() }
        val scopedHeaders = networkPolicy.scopeHeaders(authorized, headers)
        val request = original.newBuilder()
            .url(authorized)
            .also { builder ->
                original.headers.names().forEach(builder::removeHeader)
                // The original headers were removed above, so names that scopeHeaders dropped are
                // never sent.
                scopedHeaders.forEach { (name, value) -> builder.header(name, value) }
            }
            .build()
        return chain.proceed(request)
    }
}
