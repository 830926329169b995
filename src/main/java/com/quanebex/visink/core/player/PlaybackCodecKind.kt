/*
 * Separates video codecs from audio codecs in capability records.
 */
package com.quanebex.visink.core.player

public enum class PlaybackCodecKind {
    Video,
    Audio,
}
