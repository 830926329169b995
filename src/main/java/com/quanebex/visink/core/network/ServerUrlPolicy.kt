/*
 * Checks a user-entered server address and returns a canonical form. The result is trimmed, uses
 * http or https, has a host and has no trailing slash; anything else gives null.
 */
package com.quanebex.visink.core.network

import java.net.URI
import java.util.Locale

object ServerUrlPolicy {
    private val supportedSchemes = setOf("http", "https")

    fun isSupported(rawValue: String): Boolean = normalize(rawValue, addDefaultHttpScheme = false) != null

    fun normalize(rawValue: String, addDefaultHttpScheme: Boolean): String? {
        val value = rawValue.trim()
        if (value.isEmpty()) return null
        val candidate = when {
            value.startsWith("http://", ignoreCase = true) -> value
            value.startsWith("https://", ignoreCase = true) -> value
            addDefaultHttpScheme -> "http://$value"
            else -> return null
        }
        val uri = runCatching { URI(candidate) }.getOrElse { return null }
        if (uri.scheme?.lowercase(Locale.ROOT) !in supportedSchemes) return null
        if (uri.host.isNullOrBlank()) return null
        // URI reports -1 when no port is given, and that value passes this check.
        if (uri.port > 65535) return null
        return candidate.trimEnd('/')
    }
}
