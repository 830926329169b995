/*
 * Groups the coordinators for one playback surface: the report coordinator comes from the caller,
 * the subtitle scale coordinator gets the preferences gateway, and each other coordinator is
 * created new with each instance.
 */
package com.quanebex.visink.core.player

internal class PlaybackSurfaceSession(
    val reportSessions: PlaybackReportSessionCoordinator,
    preferencesGateway: PlaybackPreferencesGateway,
) {
    val request = PlaybackRequestSessionCoordinator()
    val startup = PlaybackStartupCoordinator()
    val operations = PlaybackOperationCoordinator()
    val lifecycle = PlaybackLifecycleCoordinator()
    val overlays = PlaybackOverlayCoordinator()
    val failures = PlaybackFailureCoordinator()
    val features = PlaybackFeatureSessionCoordinator()
    val subtitleScale = PlaybackSubtitleScaleCoordinator(preferencesGateway)
}
