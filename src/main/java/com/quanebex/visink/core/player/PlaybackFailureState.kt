package com.quanebex.visink.core.player

data class PlaybackFailureState(
    val failureClass: PlaybackFailureClass? = null,
    val firstFallbackFailureDetail: String? = null,
    val retryInFlight: Boolean = false,
)
