/*
 * Suspend-based storage interface that lets core code load, save and remove recent servers.
 */
package com.quanebex.visink.core.provider

/** VisinkCore 对最近连接仓储的最小依赖。 */
interface RecentServersGateway {
    suspend fun load(): List<RecentServer>
    suspend fun saveAll(servers: List<RecentServer>)
    suspend fun remember(name: String, url: String, username: String, password: String)
    suspend fun remove(id: String)
    suspend fun clearAll()
    suspend fun rememberAvatarAssetName(id: String, assetName: String) = Unit
    /**
     * By default only name, url, user and password reach remember, so addresses and avatar are
     * dropped.
     */
    suspend fun rememberServer(server: RecentServer) {
        remember(server.name, server.url, server.lastUser, server.lastPassword)
    }
}
