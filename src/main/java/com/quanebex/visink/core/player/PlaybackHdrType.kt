/*
 * Names the four HDR formats the player code can tell apart.
 */
package com.quanebex.visink.core.player

enum class PlaybackHdrType {
    Hdr10,
    Hdr10Plus,
    Hlg,
    DolbyVision,
}
