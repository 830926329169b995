package com.quanebex.visink.data

/**
 * Every field is nullable and defaults to null, so a stream can be built from any subset of
 * values; readers must treat each property as possibly absent.
 */
data class PlaybackMediaStream(
    val Index: Int? = null,
    val Type: String? = null,
    val Codec: String? = null,
    val Language: String? = null,
    val DisplayTitle: String? = null,
    val IsDefault: Boolean? = null,
    val IsForced: Boolean? = null,
    val IsExternal: Boolean? = null,
    val DeliveryUrl: String? = null,
    val BitRate: Int? = null,
    val Width: Int? = null,
    val Height: Int? = null,
    val VideoRange: String? = null,
    val Profile: String? = null,
    val AverageFrameRate: Double? = null,
    val RealFrameRate: Double? = null,
    val Level: Double? = null,
    val AspectRatio: String? = null,
    val IsInterlaced: Boolean? = null,
    val BitDepth: Int? = null,
    val PixelFormat: String? = null,
    val Channels: Int? = null,
    val ChannelLayout: String? = null,
    val SampleRate: Int? = null,
)
