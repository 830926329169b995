package com.quanebex.visink.core.player

/**
 * The playback surface session's slot for per-item feature state; nothing reads it yet.
 */
class PlaybackFeatureSessionCoordinator
