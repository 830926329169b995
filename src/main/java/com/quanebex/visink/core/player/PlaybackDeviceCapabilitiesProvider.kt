/*
 * A single-method source of capability snapshots, whose Baseline builds a fresh baseline profile
 * on each call.
 */
package com.quanebex.visink.core.player

fun interface PlaybackDeviceCapabilitiesProvider {
    fun snapshot(): PlaybackDeviceCapabilities

    companion object {
        val Baseline: PlaybackDeviceCapabilitiesProvider = PlaybackDeviceCapabilitiesProvider {
            PlaybackDeviceCapabilities.androidTvBaseline()
        }
    }
}
