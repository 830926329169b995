package com.quanebex.visink.core.account

import java.net.URI
import java.util.Locale

internal fun normalizedAccountEndpoint(raw: String): String? {
    val absolute = absoluteAccountUrl(raw)
    val uri = runCatching { URI(absolute) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    val effectivePort = when {
        uri.port >= 0 -> uri.port
        scheme == "http" -> 80
        scheme == "https" -> 443
        else -> -1
    }
    val portSegment = if (
        effectivePort < 0 ||
        (scheme == "http" && effectivePort == 80) ||
        (scheme == "https" && effectivePort == 443)
    ) {
        ""
    } else {
        ":$effectivePort"
    }
    val hostSegment = if (host.contains(':')) "[$host]" else host
    val path = uri.path.orEmpty().takeUnless { it == "/" }.orEmpty()
    return "$scheme://$hostSegment$portSegment$path"
}

internal fun absoluteAccountUrl(raw: String): String {
    val value = raw.trim()
    return if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
        value
    } else {
        "https://$value"
    }
}
