/*
 * Gson-mapped description of one playable source: its container, video and audio traits, which
 * delivery modes are allowed, the direct-stream and transcoding URLs, and its individual streams.
 * Every property is nullable with a null default, so a missing key leaves null instead of failing,
 * and a null flag stays distinct from false.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * Gson matches each SerializedName key case-sensitively, so these capitalized names must equal the
 * JSON keys exactly, or the value silently stays null.
 */
data class PlaybackMediaSource(
    @SerializedName("Id") val id: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Path") val path: String? = null,
    @SerializedName("Size") val size: Long? = null,
    @SerializedName("Bitrate") val bitrate: Int? = null,
    @SerializedName("Container") val container: String? = null,
    @SerializedName("Width") val width: Int? = null,
    @SerializedName("Height") val height: Int? = null,
    @SerializedName("VideoRange") val videoRange: String? = null,
    @SerializedName("VideoCodec") val videoCodec: String? = null,
    @SerializedName("AudioCodec") val audioCodec: String? = null,
    @SerializedName("SupportsDirectPlay") val supportsDirectPlay: Boolean? = null,
    @SerializedName("SupportsDirectStream") val supportsDirectStream: Boolean? = null,
    @SerializedName("SupportsTranscoding") val supportsTranscoding: Boolean? = null,
    @SerializedName("IsRemote") val isRemote: Boolean? = null,
    @SerializedName("DirectStreamUrl") val directStreamUrl: String? = null,
    @SerializedName("TranscodingUrl") val transcodingUrl: String? = null,
    @SerializedName("TranscodingContainer") val transcodingContainer: String? = null,
    @SerializedName("TranscodingSubProtocol") val transcodingSubProtocol: String? = null,
    @SerializedName("TranscodingProtocol") val transcodingProtocol: String? = null,
    @SerializedName("TranscodingVideoCodec") val transcodingVideoCodec: String? = null,
    @SerializedName("TranscodingAudioCodec") val transcodingAudioCodec: String? = null,
    @SerializedName("MediaStreams") val mediaStreams: List<PlaybackMediaStream>? = null,
)
