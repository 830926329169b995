/*
 * Caches prepared values up to maxEntries and evicts the least recently used entry when a new one
 * overflows it. Reads lock only the map, while one mutex serializes every preparation, so a slow
 * prepare delays misses on all other keys.
 */
package com.quanebex.visink.ui.avatar

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BoundedPreparationCache<K, V>(
    private val maxEntries: Int,
) {
    /**
     * The access-order flag means a plain get also reorders entries, which is why reads
     * synchronize too. Iteration then starts at the least recently used entry.
     */
    private val values = LinkedHashMap<K, V>(maxEntries, 0.75f, true)
    private val preparationMutex = Mutex()

    init {
        require(maxEntries > 0) { "maxEntries must be positive" }
    }

    operator fun get(key: K): V? = synchronized(values) { values[key] }

    suspend fun getOrPut(
        key: K,
        prepare: suspend () -> V,
    ): V {
        get(key)?.let { return it }
        return preparationMutex.withLock {
            // Another caller may have prepared the value while we waited for the lock.
            get(key)?.let { return@withLock it }
            prepare().also { value ->
                synchronized(values) {
                    values[key] = value
                    // The oldest entries are dropped first. If prepare throws, nothing is stored
                    // and the exception reaches the caller.
                    while (values.size > maxEntries) {
                        val iterator = values.entries.iterator()
                        iterator.next()
                        iterator.remove()
                    }
                }
            }
        }
    }

    internal fun size(): Int = synchronized(values) { values.size }
}
