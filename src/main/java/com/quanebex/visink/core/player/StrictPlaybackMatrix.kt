/*
 * Holds a non-empty, serializable list of playback matrix rows at schema version 1, and finds rows
 * by id.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

internal data class StrictPlaybackMatrix(
    val schemaVersion: Int,
    val rows: List<StrictPlaybackMatrixRow>,
) : Serializable {
    init {
        require(schemaVersion == SCHEMA_VERSION)
        require(rows.isNotEmpty())
        // Row ids must be unique.
        require(rows.map { it.id }.distinct().size == rows.size)
    }

    /**
     * Returns null for an unknown id, and the uniqueness check means at most one row matches.
     */
    fun row(id: String): StrictPlaybackMatrixRow? = rows.firstOrNull { it.id == id }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}
