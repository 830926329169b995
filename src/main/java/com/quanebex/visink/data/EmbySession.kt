package com.quanebex.visink.data

import java.io.Serializable

/**
 * 登录后的会话。
 */
data class EmbySession(
    val serverUrl: String,
    val userId: String,
    val username: String,
    val accessToken: String,
    val serverId: String,
    val serverName: String,
) : Serializable
