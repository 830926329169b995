/*
 * Preview state of a hidden seek, where lastStepMs defaults to the total delta when it is not
 * given.
 */
package com.quanebex.visink.core.player

data class HiddenSeekPreview(
    val positionMs: Long,
    val deltaMs: Long,
    val durationMs: Long?,
    val lastStepMs: Long = deltaMs,
)
