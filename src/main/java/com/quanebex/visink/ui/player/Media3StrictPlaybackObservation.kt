package com.quanebex.visink.ui.player

/** One capture's decoder, audio and track readings; unknown values stay null. */
internal data class Media3StrictPlaybackObservation(
    val droppedVideoFrames: Long? = null,
    val decodedVideoFrames: Long? = null,
    val displayedVideoFrames: Long? = null,
    val decodedAudioBuffers: Long? = null,
    val renderedAudioBuffers: Long? = null,
    val nonSilentAudioBuffers: Long? = null,
    val lostAudioBuffers: Long? = null,
    val audioChannels: Int? = null,
    val audioSampleRateHz: Int? = null,
    val selectedAudioTrackId: String? = null,
    val selectedSubtitleTrackId: String? = null,
    val textTrackCount: Int? = null,
    val cueEventCount: Long? = null,
)
