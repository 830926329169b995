/*
 * Records one subtitle observation as a non-blank method name and a nullable rendered flag.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackSubtitleObservation(
    val method: String,
    val rendered: Boolean?,
) {
    init {
        require(method.isNotBlank())
    }
}
