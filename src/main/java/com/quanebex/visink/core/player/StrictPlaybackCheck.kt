/*
 * One named check result, with its status and the observed and expected values kept as text.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackCheck(
    val name: String,
    val status: StrictPlaybackCheckStatus,
    val observed: String,
    val expected: String,
)
