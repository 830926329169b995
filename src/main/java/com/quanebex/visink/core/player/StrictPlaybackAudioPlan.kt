/*
 * A serializable audio stream choice; the codec may be null, and construction fails for a negative
 * index.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackAudioPlan(val streamIndex: Int, val codec: String?) : Serializable {
    init { require(streamIndex >= 0) }
}
