package com.quanebex.visink.data

/**
 * Emby 服务器上的用户信息。
 *
 * 对应 Emby API 的 User 对象，包含转码策略。
 */
data class EmbyUser(
    val Id: String? = null,
    val Name: String? = null,
    val Policy: EmbyUserPolicy? = null,
)
