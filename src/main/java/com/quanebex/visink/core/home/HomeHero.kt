/*
 * Holds one home hero entry and derives its playback state. displayProgress uses the stored
 * progress fraction and otherwise falls back to resume position over runtime. The resume position
 * and playback-record checks both build on that value.
 */
package com.quanebex.visink.core.home

import com.quanebex.visink.core.artwork.ArtworkResource

data class HomeHero(
    val id: String,
    val title: String,
    val playerTitle: String = title,
    val meta: String,
    val description: String,
    val progress: Double,
    val backdropArtwork: ArtworkResource?,
    val logoArtwork: ArtworkResource? = null,
    val resumePositionMs: Long,
    val runtimeMs: Long = 0,
    val detailIdentity: HomeDetailIdentity,
    val userData: HomeHeroUserData,
    val remainingMinutes: Long? = null,
    val technicalMeta: String? = null,
    val officialRating: String? = null,
) {
    val displayProgress: Double
        get() {
            val explicit = progress
            // A finite positive progress wins and is clamped, so 1.4 becomes 1.0, while zero, a
            // negative value or NaN falls through to the position-based ratio.
            if (explicit.isFinite() && explicit > 0.0) return explicit.coerceIn(0.0, 1.0)
            if (runtimeMs <= 0L || resumePositionMs <= 0L) return 0.0
            return (resumePositionMs.toDouble() / runtimeMs.toDouble()).coerceIn(0.0, 1.0)
        }

    val effectiveResumePositionMs: Long
        get() = when {
            resumePositionMs > 0L -> resumePositionMs
            // With no stored position, runtime 3,600,000 ms at progress 0.25 gives a resume point
            // of 900,000 ms.
            runtimeMs > 0L && displayProgress > 0.0 -> (runtimeMs * displayProgress).toLong()
            else -> 0L
        }

    val hasPlaybackRecord: Boolean
        get() = effectiveResumePositionMs > 0L || displayProgress > 0.0
}
