/*
 * Names the one subtitle track id a strict playback check expects, and a blank id throws.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackSubtitleRequirement(
    val expectedTrackId: String,
) : Serializable {
    init {
        require(expectedTrackId.isNotBlank())
    }
}
