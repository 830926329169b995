/*
 * Serializable holder of server URL, user id and server id for playback.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class PlaybackSessionRef(
    val serverUrl: String,
    val userId: String,
    val serverId: String
) : Serializable
