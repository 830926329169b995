/*
 * Bundles the scope, request resolver, report writer, segment provider and queue reader that
 * playback providers use.
 */
package com.quanebex.visink.core.player

data class PlaybackProviderServices(
    val scope: PlaybackProviderScope,
    val resolver: PlaybackRequestResolving,
    val reporter: PlaybackReportWriting,
    val segments: PlaybackSegmentProviding,
    val queue: PlaybackQueueReading,
)
