package com.quanebex.visink.core.provider

/** 一个用户可见的最近连接项。多地址允许两个地址展示为一项。 */
data class RecentServer(
    val name: String,
    val url: String,
    val id: String = url,
    val lastUser: String,
    val lastPassword: String = "",
    val lastConnectedAt: Long,
    val addresses: List<RecentServerAddress> = listOf(RecentServerAddress(url, url)),
    val activeAddressId: String = addresses.firstOrNull()?.id.orEmpty(),
    val accountAvatarAssetName: String? = null,
    val isUnsaved: Boolean = false,
)
