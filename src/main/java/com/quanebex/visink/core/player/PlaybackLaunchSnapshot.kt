/*
 * Holds a flat copy of a playback request's launch fields, plus a preview flag, as a plain data
 * record.
 */
package com.quanebex.visink.core.player

data class PlaybackLaunchSnapshot(
    val itemId: String,
    val title: String,
    val itemType: String,
    val seriesId: String?,
    val startPositionMs: Long,
    val sourceRoute: String?,
    val isPreview: Boolean
) {
    companion object {
        /**
         * Copies fields straight from the request; sourceRoute is null when the request has no
         * launch context.
         */
        fun from(
            request: PlaybackRequest,
            isPreview: Boolean
        ): PlaybackLaunchSnapshot = PlaybackLaunchSnapshot(
            itemId = request.itemId,
            title = request.title,
            itemType = request.itemType,
            seriesId = request.seriesId,
            startPositionMs = request.startPositionMs,
            sourceRoute = request.launchContext?.sourceRoute,
            isPreview = isPreview
        )
    }
}
