/*
 * Identifies the provider, server, endpoint, account and session generation that playback belongs
 * to, as plain strings compared by data-class equality.
 */
package com.quanebex.visink.core.player

data class PlaybackProviderScope(
    val providerId: String,
    val serverId: String,
    val endpointId: String,
    val accountId: String,
    val sessionGeneration: String,
) {
    /**
     * Sets every field to the same placeholder, so all unscoped values compare equal.
     */
    companion object {
        val unscoped =
            PlaybackProviderScope(
                providerId = "unscoped",
                serverId = "unscoped",
                endpointId = "unscoped",
                accountId = "unscoped",
                sessionGeneration = "unscoped",
            )
    }
}
