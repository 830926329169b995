package com.quanebex.visink.data

/**
 * Every field is nullable with a null default, so absent values stay null; callers must handle
 * null instead of assuming false, zero or empty.
 */
data class PlaybackMediaSource(
    val Id: String? = null,
    val Name: String? = null,
    val Path: String? = null,
    val Size: Long? = null,
    val Bitrate: Int? = null,
    val Container: String? = null,
    val Width: Int? = null,
    val Height: Int? = null,
    val VideoRange: String? = null,
    val VideoCodec: String? = null,
    val AudioCodec: String? = null,
    val SupportsDirectPlay: Boolean? = null,
    val SupportsDirectStream: Boolean? = null,
    val SupportsTranscoding: Boolean? = null,
    val IsRemote: Boolean? = null,
    val DirectStreamUrl: String? = null,
    val TranscodingUrl: String? = null,
    val TranscodingContainer: String? = null,
    val TranscodingSubProtocol: String? = null,
    val TranscodingProtocol: String? = null,
    val TranscodingVideoCodec: String? = null,
    val TranscodingAudioCodec: String? = null,
    val MediaStreams: List<PlaybackMediaStream>? = null,
)
