/*
 * Forwards a chosen media source to the activity, which rebuilds playback for it.
 */
package com.quanebex.visink

internal class MediaInfoOverlayCallback(
    private val activity: PlayerActivity,
) : (String) -> Unit {
    override fun invoke(mediaSource: String) {
        activity.rebuildPlaybackForMediaSource(mediaSource)
    }
}
