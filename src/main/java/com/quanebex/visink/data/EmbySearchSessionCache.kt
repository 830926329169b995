/*
 * Caches one EmbySession per normalized server URL and username for a limited time, so callers
 * asking for the same key share one creation. A per-key mutex serializes creation for that key,
 * while stateMutex guards all the maps. remove() raises a per-key version and clear() raises a
 * global epoch, so session() can drop a result whose creation overlapped either call.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.provider.ServerEndpointIdentity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EmbySearchSessionCache(
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    private val stateMutex = Mutex()
    private val entries = linkedMapOf<Key, Entry>()
    private val keyLocks = linkedMapOf<Key, Mutex>()
    private val keyVersions = linkedMapOf<Key, Long>()
    /**
     * Raised once per clear(); session() compares it against the snapshot it took before calling
     * create.
     */
    private var epoch: Long = 0

    suspend fun session(
        serverUrl: String,
        username: String,
        create: suspend () -> EmbySession,
    ): EmbySession {
        val key = key(serverUrl, username)
        val keyLock = stateMutex.withLock {
            keyLocks.getOrPut(key) { Mutex() }
        }
        // A second caller for the same key waits here and then finds the first caller's entry, so
        // create runs once per key.
        return keyLock.withLock {
            currentEntry(key)?.let { return it }
            val version = stateMutex.withLock {
                Version(epoch = epoch, keyVersion = keyVersions[key] ?: 0L)
            }
            // Runs without stateMutex held, so other keys and store, remove or clear are not
            // blocked; if it throws, nothing is cached.
            val created = create()
            stateMutex.withLock {
                // Only cache if no clear() or remove() happened while the session was being created.
                if (
                    version.epoch == epoch &&
                    version.keyVersion == (keyVersions[key] ?: 0L)
                ) {
                    entries[key] = Entry(
                        session = created,
                        expiresAtMillis = clockMillis() + ttlMillis.coerceAtLeast(0),
                    )
                }
            }
            created
        }
    }

    suspend fun store(
        session: EmbySession,
        serverUrl: String = session.serverUrl,
        username: String = session.username,
    ) {
        val key = key(serverUrl, username)
        stateMutex.withLock {
            // Overwrites without raising the key version, so a session() call already creating for
            // this key can still replace it.
            entries[key] = Entry(
                session = session,
                expiresAtMillis = clockMillis() + ttlMillis.coerceAtLeast(0),
            )
        }
    }

    suspend fun remove(
        serverUrl: String,
        username: String,
    ) {
        val key = key(serverUrl, username)
        stateMutex.withLock {
            entries.remove(key)
            keyVersions[key] = (keyVersions[key] ?: 0L) + 1L
        }
    }

    suspend fun clear() {
        stateMutex.withLock {
            entries.clear()
            epoch += 1
        }
    }

    private suspend fun currentEntry(key: Key): EmbySession? = stateMutex.withLock {
        val entry = entries[key] ?: return@withLock null
        if (entry.expiresAtMillis > clockMillis()) {
            entry.session
        } else {
            entries.remove(key)
            null
        }
    }

    private fun key(serverUrl: String, username: String): Key = Key(
        serverUrl = ServerEndpointIdentity.normalize(serverUrl) ?: serverUrl.trim().trimEnd('/').lowercase(),
        username = username.trim().lowercase(),
    )

    private data class Key(
        val serverUrl: String,
        val username: String,
    )

    private data class Entry(
        val session: EmbySession,
        val expiresAtMillis: Long,
    )

    private data class Version(
        val epoch: Long,
        val keyVersion: Long,
    )

    companion object {
        // 30 minutes, i.e. 1,800,000 ms.
        const val DEFAULT_TTL_MILLIS: Long = 30 * 60 * 1000L
    }
}
