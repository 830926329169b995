/*
 * Holds the reference sets for one schema version and hash algorithm, and construction rejects an
 * empty list or repeated content keys.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackPictureReferenceCatalog(
    val schemaVersion: Int,
    val algorithm: String,
    val entries: List<StrictPlaybackPictureReferenceSet>,
) : Serializable {
    init {
        require(schemaVersion == SCHEMA_VERSION)
        require(algorithm == "dhash32x24-video-crop-v1")
        require(entries.isNotEmpty())
        require(entries.map { it.contentKey }.distinct().size == entries.size)
    }

    /**
     * Only the part of the row id before its first dot is matched, so "abc.2" finds key "abc", and
     * an id without a dot is compared whole.
     */
    fun forRow(rowId: String): StrictPlaybackPictureReferenceSet? =
        entries.firstOrNull { it.contentKey == rowId.substringBefore('.') }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}
