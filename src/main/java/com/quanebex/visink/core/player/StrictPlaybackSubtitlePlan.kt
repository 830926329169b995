/*
 * Describes one subtitle stream to check by its index, optional cue and no-cue times, expected
 * text and OCR settings, and rejects invalid values when it is built.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackSubtitlePlan(
    val streamIndex: Int,
    val codec: String?,
    val referenceMode: String,
    val cueSeconds: Double?,
    val noCueSeconds: Double?,
    val expectedText: String?,
    val ocrLanguages: List<String>,
    val ocrRegion: String,
    val embeddedOrdinal: Int?,
) : Serializable {
    init {
        require(streamIndex >= 0)
        require(referenceMode.isNotBlank())
        require(ocrRegion.isNotBlank())
        // Null times are allowed, but any given time must be zero or more seconds, so 0.0 passes
        // while -0.5 throws IllegalArgumentException.
        require(cueSeconds == null || cueSeconds >= 0.0)
        require(noCueSeconds == null || noCueSeconds >= 0.0)
        require(embeddedOrdinal == null || embeddedOrdinal >= 0)
    }
}
