/*
 * Keeps no recent servers: load always returns an empty list, and remember, remove, saveAll and
 * clearAll discard their arguments without storing anything.
 */
package com.quanebex.visink.core.provider

object UnavailableRecentServersGateway : RecentServersGateway {
    override suspend fun load(): List<RecentServer> = emptyList()

    override suspend fun remember(
        name: String,
        url: String,
        username: String,
        password: String,
    ) = Unit

    override suspend fun remove(id: String) = Unit

    override suspend fun saveAll(servers: List<RecentServer>) = Unit

    override suspend fun clearAll() = Unit
}
