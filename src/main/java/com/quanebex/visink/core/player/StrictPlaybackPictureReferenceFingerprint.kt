/*
 * Pairs a capture offset with a hash string, and construction fails when
 * StrictPlaybackPictureAnalyzer.isValidHash rejects the string.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackPictureReferenceFingerprint(
    val captureOffsetMs: Long,
    val dHash: String,
) : Serializable {
    init {
        require(StrictPlaybackPictureAnalyzer.isValidHash(dHash))
    }
}
