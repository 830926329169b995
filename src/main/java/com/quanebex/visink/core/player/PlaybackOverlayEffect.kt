/*
 * Sealed set of side effects an overlay transition can emit. Each effect carries the primary or
 * secondary overlay it affected, or is None when nothing changed.
 */
package com.quanebex.visink.core.player

/**
 * 覆盖层状态转换产生的显式副作用。
 */
sealed interface PlaybackOverlayEffect {
    data class PrimaryOpened(val overlay: PlaybackPrimaryOverlay) : PlaybackOverlayEffect
    data class PrimaryClosed(val overlay: PlaybackPrimaryOverlay) : PlaybackOverlayEffect
    data class SecondaryOpened(val overlay: PlaybackSecondaryOverlay) : PlaybackOverlayEffect
    data class SecondaryClosed(val overlay: PlaybackSecondaryOverlay) : PlaybackOverlayEffect
    data object None : PlaybackOverlayEffect
}
