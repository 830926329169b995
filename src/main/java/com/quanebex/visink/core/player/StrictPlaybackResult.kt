/*
 * Lists four possible outcomes of a strict playback check.
 */
package com.quanebex.visink.core.player

enum class StrictPlaybackResult {
    StrictPass,
    ManualRequired,
    Fail,
    Incomplete,
}
