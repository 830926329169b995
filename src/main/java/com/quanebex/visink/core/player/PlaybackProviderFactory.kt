/*
 * Creates playback provider services on demand. Unavailable always returns null, so callers must
 * handle a missing result.
 */
package com.quanebex.visink.core.player

fun interface PlaybackProviderFactory {
    fun makePlaybackServices(): PlaybackProviderServices?

    companion object {
        val Unavailable: PlaybackProviderFactory =
            PlaybackProviderFactory {
                null
            }
    }
}
