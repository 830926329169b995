/*
 * Validated identity of one playback run: matrix row, item, server and start time.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackEvidenceRun(
    val matrixRowId: String,
    val itemId: String,
    val server: String,
    val startedAtEpochMs: Long
) {
    init {
        require(matrixRowId.isNotBlank())
        require(itemId.isNotBlank())
        require(server.isNotBlank())
        // Zero passes; only a negative start time throws.
        require(startedAtEpochMs >= 0L)
    }
}
