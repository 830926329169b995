package com.quanebex.visink.ui

/** Server session details shown in the main UI and server management. */
internal data class MainSessionPresentation(
    val serverId: String,
    val username: String,
    val serverUrl: String,
    val serverName: String,
) {
    /**
     * Falls back to the URL when the server name is empty or blank. For example, a null display
     * name mapped to "" shows the URL.
     */
    val displayName: String get() = serverName.ifBlank { serverUrl }
}
