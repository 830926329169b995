/*
 * Three-valued capability result, so an undetermined case is kept apart from a definite
 * Unsupported.
 */
package com.quanebex.visink.core.player

public enum class PlaybackCapabilityVerdict {
    Supported,
    Unsupported,
    Unknown,
}
