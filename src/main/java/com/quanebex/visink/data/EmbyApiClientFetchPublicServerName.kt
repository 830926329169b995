package com.quanebex.visink.data

import java.io.IOException

// Returns the server's public name, or null when it is blank.
internal suspend fun EmbyApiClient.fetchPublicServerNameInner(rawServerUrl: String): String? {
        // Only the first normalized candidate is used. If there is no candidate, the URL is
        // rejected with IOException.
        val baseUrl = EmbyApiClient.serverUrlCandidates(listOf(rawServerUrl)).firstOrNull()
            ?: throw IOException("Invalid server URL.")
        return getPublicSystemInfo(baseUrl).serverName?.trim()?.takeIf(String::isNotEmpty)
    }
