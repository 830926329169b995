package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * Emby 服务器上的用户信息。
 *
 * 对应 Emby API 的 User 对象，包含转码策略。
 */
data class EmbyUser(
    @SerializedName("Id") val id: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Policy") val policy: EmbyUserPolicy? = null,
)
