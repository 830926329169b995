/*
 * Chooses a default server name only when the current name is blank. Null means keep the current
 * name. Otherwise it returns the trimmed fetched public name, or the unnamed fallback when the URL
 * is unsupported or the fetch fails or gives nothing.
 */
package com.quanebex.visink.core.login

import com.quanebex.visink.core.network.ServerUrlPolicy

object LoginServerNameResolver {
    suspend fun resolveDefaultIfNeeded(
        currentName: String,
        urlString: String,
        unnamedServerName: String,
        fetchPublicServerName: suspend (String) -> String?,
    ): String? {
        if (currentName.trim().isNotEmpty()) return null
        if (!ServerUrlPolicy.isSupported(urlString)) return unnamedServerName
        return runCatching { fetchPublicServerName(urlString) }
            .getOrNull()
            ?.trim()
            .orEmpty()
            .ifEmpty { unnamedServerName }
    }
}
