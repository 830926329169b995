/*
 * Trims, strips trailing slashes and lowercases a server URL; blank results become null.
 */
package com.quanebex.visink.core.account

fun normalizeServerAvatarUrl(serverUrl: String?): String? {
    val trimmed = serverUrl?.trim()
    val withoutTrailingSlash = trimmed?.trimEnd('/')
    return withoutTrailingSlash?.lowercase()
        ?.takeIf { it.isNotBlank() }
}
