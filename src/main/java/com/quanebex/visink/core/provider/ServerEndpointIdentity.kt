/*
 * Turns a server URL into a key for comparing addresses. The scheme and host are lowercased,
 * default ports are dropped and a non-blank path gets a leading slash. Anything that cannot be
 * parsed gives null.
 */
package com.quanebex.visink.core.provider

import com.quanebex.visink.core.network.ServerUrlPolicy
import java.net.URI
import java.util.Locale

object ServerEndpointIdentity {
    fun normalize(rawUrl: String): String? {
        val candidate = ServerUrlPolicy.normalize(rawUrl, true) ?: return null
        val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (host.isBlank()) return null
        // 默认端口不参与比较
        val port = if ((scheme == "https" && uri.port == 443) || (scheme == "http" && uri.port == 80)) {
            -1
        } else {
            uri.port
        }
        val path = uri.path.orEmpty().trimEnd(*charArrayOf()).let {
            when {
                it.isBlank() -> ""
                it.startsWith('/') -> it
                else -> "/$it"
            }
        }
        // The URI is rebuilt without user info, query or fragment, so none of them is part of the
        // key.
        return runCatching {
            URI(scheme, null, host, port, path, null, null).toString().trimEnd(*charArrayOf())
        }.getOrNull()
    }
}
