/*
 * Measures in milliseconds how long a public system-info request to a server takes.
 */
package com.quanebex.visink.data

import java.io.IOException

internal suspend fun EmbyApiClient.probePublicServerInner(rawServerUrl: String): Int {
    // Only the first normalized candidate is tried; if there is none, an IOException is thrown.
    val serverUrl = EmbyApiClient.serverUrlCandidates(listOf(rawServerUrl)).firstOrNull()
        ?: throw IOException("Invalid server URL.")
    val started = System.currentTimeMillis()
    getPublicSystemInfo(serverUrl = serverUrl)
    // Clamped to Int.MAX_VALUE before narrowing so a huge elapsed time cannot wrap negative.
    return (System.currentTimeMillis() - started).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}
