/*
 * Holds one parsed matrix row and implements java.io.Serializable. The init block throws
 * IllegalArgumentException for a blank id, itemId or server, and for any runtime that is not above
 * zero, NaN included.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackMatrixRow(
    val id: String,
    val itemId: String,
    val server: String,
    val runtimeSeconds: Double,
    val expectation: StrictPlaybackExpectation,
    val picturePlan: StrictPlaybackPicturePlan,
    val audioPlan: StrictPlaybackAudioPlan?,
    val subtitlePlan: StrictPlaybackSubtitlePlan?,
) : Serializable {
    init {
        require(id.isNotBlank())
        require(itemId.isNotBlank())
        require(server.isNotBlank())
        require(runtimeSeconds > 0.0)
    }
}
