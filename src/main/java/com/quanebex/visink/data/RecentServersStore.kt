/*
 * Keeps the recent-server list as a single JSON string under one DataStore Preferences key and
 * exposes it as a Flow that parses that string. Each change runs inside dataStore.edit: it parses
 * the current string, builds a new list and serializes the whole list back, so edits apply one
 * after another against the latest stored value. rememberServer keeps the most recently remembered
 * server first and one entry per id. parse turns malformed JSON into an empty list and fills ids
 * and addresses for entries stored with only a URL.
 */
package com.quanebex.visink.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServerAddress
import com.quanebex.visink.core.provider.RecentServersGateway
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate stays at top level so the process has a single DataStore for the "recent_servers"
 * file; a second active instance for the same file makes DataStore throw.
 */
private val Context.recentServersDataStore by preferencesDataStore(name = "recent_servers")

class RecentServersStore(
    private val dataStore: DataStore<Preferences>,
) : RecentServersGateway {
    private val gson = Gson()
    // Gson needs this captured generic type to decode the stored array into StoredRecentServer
    // elements, which parse then turns into RecentServer.
    private val listType = object : TypeToken<List<StoredRecentServer>>() {}.type

    constructor(context: Context) : this(context.applicationContext.recentServersDataStore)

    // Emits an empty list when the key is absent or its JSON cannot be decoded, and a fresh list
    // each time the stored preferences change.
    val recentServers: Flow<List<RecentServer>> =
        dataStore.data.map { preferences ->
            preferences[JSON_KEY]?.let(::parse).orEmpty()
        }

    // Takes the current list once instead of collecting the flow.
    override suspend fun load(): List<RecentServer> = recentServers.first()

    // Stamps the entry with the current wall-clock time, so rememberServer keeps this time rather
    // than any earlier stored one.
    override suspend fun remember(name: String, url: String, username: String, password: String) {
        rememberServer(
            RecentServer(
                name = name,
                url = url,
                lastUser = username,
                lastPassword = password,
                lastConnectedAt = System.currentTimeMillis(),
            )
        )
    }

    // Picks the active address as the one whose id matches activeAddressId, else the first
    // address. For addresses a and b with activeAddressId "x", a is chosen, and both url and
    // activeAddressId are taken from it. A server with no addresses is stored as given.
    override suspend fun rememberServer(server: RecentServer) {
        dataStore.edit { preferences ->
            val existing = preferences[JSON_KEY]?.let(::parse).orEmpty()
            val activeAddress = server.addresses.firstOrNull { it.id == server.activeAddressId }
                ?: server.addresses.firstOrNull()
            val normalizedServer = activeAddress
                ?.let { server.copy(url = it.url, activeAddressId = it.id) }
                ?: server
            // A new entry with lastConnectedAt 0 and a stored entry of the same id at 5000 is
            // saved with 5000; with no stored match it stays 0. isUnsaved is cleared on every
            // write.
            val next = buildList {
                // Keep the previous connection time when the new entry has none.
                add(
                    normalizedServer.copy(
                        lastConnectedAt = normalizedServer.lastConnectedAt.takeIf { it > 0L }
                            ?: existing.find { it.id == normalizedServer.id }?.lastConnectedAt
                            ?: 0L,
                        isUnsaved = false,
                    )
                )
                // Drops every older entry with this id; the others keep their previous relative
                // order behind the new front entry.
                addAll(existing.filterNot { it.id == normalizedServer.id })
            }
            preferences[JSON_KEY] = gson.toJson(next)
        }
    }

    override suspend fun remove(id: String) {
        dataStore.edit { preferences ->
            // Entries whose id is their URL also match the given id ignoring case.
            val next = preferences[JSON_KEY]?.let(::parse).orEmpty()
                .filterNot { it.id == id || it.id == it.url && it.url.equals(id, ignoreCase = true) }
            preferences[JSON_KEY] = gson.toJson(next)
        }
    }

    // Stores the given list as is, with no active-address normalization, reordering or id
    // deduplication.
    override suspend fun saveAll(servers: List<RecentServer>) {
        dataStore.edit { preferences ->
            preferences[JSON_KEY] = gson.toJson(servers)
        }
    }

    // Sets the asset name on every entry with this id. The store is written only when some entry
    // actually changed, so an unknown id or an unchanged name leaves the stored string untouched.
    override suspend fun rememberAvatarAssetName(
        id: String,
        assetName: String,
    ) {
        dataStore.edit { preferences ->
            val existing = preferences[JSON_KEY]?.let(::parse).orEmpty()
            var changed = false
            val updated = existing.map { server ->
                if (server.id == id && server.accountAvatarAssetName != assetName) {
                    changed = true
                    server.copy(accountAvatarAssetName = assetName)
                } else {
                    server
                }
            }
            if (changed) {
                preferences[JSON_KEY] = gson.toJson(updated)
            }
        }
    }

    // Deletes the key, after which the flow emits an empty list.
    override suspend fun clearAll() {
        dataStore.edit { preferences ->
            preferences.remove(JSON_KEY)
        }
    }

    fun seedDevRecentServersIfEmpty() = Unit

    // Any exception while decoding, such as malformed JSON, turns the whole result into an empty
    // list rather than dropping only the bad entries.
    private fun parse(raw: String): List<RecentServer> =
        runCatching {
            gson.fromJson<List<StoredRecentServer>>(raw, listType)
                .orEmpty()
                .mapNotNull { server ->
                    val legacyUrl = server.url.orEmpty()
                    // Entries with a blank url are dropped entirely, even when they hold
                    // addresses.
                    if (legacyUrl.isBlank()) {
                        return@mapNotNull null
                    }
                    // Addresses with a blank url are skipped, and an address with a missing or
                    // blank id uses its url as id.
                    val addresses = server.addresses.orEmpty().mapNotNull { address ->
                        val addressUrl = address.url.orEmpty()
                        if (addressUrl.isBlank()) {
                            null
                        } else {
                            RecentServerAddress(
                                id = address.id?.takeIf { it.isNotBlank() } ?: addressUrl,
                                url = addressUrl,
                                label = address.label.orEmpty(),
                                lastOK = address.lastOK ?: false,
                                lastPingMs = address.lastPingMs,
                            )
                        }
                    }.ifEmpty {
                        // Entries without stored addresses fall back to their single URL.
                        listOf(
                            RecentServerAddress(
                                id = legacyUrl,
                                url = legacyUrl,
                            )
                        )
                    }
                    // Same rule as rememberServer: an activeAddressId that matches no address
                    // falls back to the first one, and the entry's url comes from the chosen
                    // address.
                    val activeAddress = addresses.firstOrNull { it.id == server.activeAddressId }
                        ?: addresses.firstOrNull()
                    // An entry without a non-blank id is keyed by its url.
                    RecentServer(
                        id = server.id?.takeIf { it.isNotBlank() } ?: legacyUrl,
                        name = server.name.orEmpty(),
                        url = activeAddress?.url ?: legacyUrl,
                        lastUser = server.lastUser.orEmpty(),
                        lastPassword = server.lastPassword.orEmpty(),
                        lastConnectedAt = server.lastConnectedAt ?: 0L,
                        addresses = addresses,
                        activeAddressId = activeAddress?.id.orEmpty(),
                        accountAvatarAssetName = server.accountAvatarAssetName,
                        isUnsaved = server.isUnsaved ?: false,
                    )
                }
        }.getOrDefault(emptyList())

    companion object {
        // Every method reads and writes only this key.
        private val JSON_KEY = stringPreferencesKey("recent_servers_json")
    }
}
