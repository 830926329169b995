/*
 * Playback backends, each paired with a lowercase wireName string.
 */
package com.quanebex.visink.core.player

enum class PlaybackBackendId(
    val wireName: String,
) {
    Media3("media3"),
    LibVlc("libvlc"),
    Unknown("unknown"),
}
