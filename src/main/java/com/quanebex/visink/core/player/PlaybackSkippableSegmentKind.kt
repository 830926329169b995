/*
 * Names the two segment kinds a skip can cover: intro and outro.
 */
package com.quanebex.visink.core.player

enum class PlaybackSkippableSegmentKind {
    Intro,
    Outro,
}
