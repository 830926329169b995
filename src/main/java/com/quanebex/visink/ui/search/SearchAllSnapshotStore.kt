/*
 * Holds at most one search snapshot process-wide, tagged with an identity, and guards every access
 * with a single lock. publish overwrites the slot and rebindIdentity retags it. A read returns the
 * snapshot only on an exact identity match, where null matches null; otherwise it empties the
 * slot.
 */
package com.quanebex.visink.ui.search

import com.quanebex.visink.core.search.SearchSnapshot

/** All 搜索快照单槽位；按身份读取，身份不符时清空。 */
object SearchAllSnapshotStore {
    data class Entry(val identity: String?, val snapshot: SearchSnapshot)

    private val lock = Any()
    private var entry: Entry? = null

    fun publish(identity: String?, snapshot: SearchSnapshot) {
        synchronized(lock) { entry = Entry(identity, snapshot) }
    }

    fun snapshot(identity: String?): SearchSnapshot? = synchronized(lock) {
        val stored = entry ?: return null
        // A mismatched read discards the entry, so a later read with the old identity also gets
        // null.
        if (stored.identity != identity) {
            entry = null
            return null
        }
        stored.snapshot
    }

    /** 只替换存储身份，保留已有快照。 */
    fun rebindIdentity(identity: String?) {
        synchronized(lock) {
            val current = entry ?: return
            entry = current.copy(identity = identity)
        }
    }

    fun clear() {
        synchronized(lock) { entry = null }
    }
}
