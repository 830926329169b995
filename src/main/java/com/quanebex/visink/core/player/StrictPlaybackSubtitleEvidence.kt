/*
 * Records whether a subtitle cue rendered and the screen stayed clear without one; null means
 * unknown, with reasons explaining it.
 */
package com.quanebex.visink.core.player

data class StrictPlaybackSubtitleEvidence(
    val cueRendered: Boolean?,
    val noCueClear: Boolean?,
    val method: String? = null,
    val unavailableReasons: List<String> = emptyList(),
) {
    init {
        // Any method or reason given must contain non-whitespace text, otherwise construction
        // throws.
        method?.let { require(it.isNotBlank()) }
        unavailableReasons.forEach { require(it.isNotBlank()) }
    }

    companion object {
        /**
         * Trims reasons and drops empty ones, so incomplete(" a ", "") holds just "a" and passes
         * init.
         */
        fun incomplete(vararg reasons: String): StrictPlaybackSubtitleEvidence =
            StrictPlaybackSubtitleEvidence(
                cueRendered = null,
                noCueClear = null,
                unavailableReasons = reasons.map { it.trim() }.filter { it.isNotEmpty() },
            )
    }
}
