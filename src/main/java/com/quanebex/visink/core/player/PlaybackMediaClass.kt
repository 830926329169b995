/*
 * Stream categories; only the two progressive ones reach Media3 codec probing.
 */
package com.quanebex.visink.core.player

enum class PlaybackMediaClass {
    StaticProgressive,
    GeneratedProgressive,
    Hls,
    LiveOrLengthless,
}
