/*
 * Committed audio and subtitle track indices, where a subtitle index of -1 means off.
 */
package com.quanebex.visink.core.player

internal data class PlaybackTrackSelectionSnapshot(val audioTrackIndex: Int, val subtitleTrackIndex: Int)
