/*
 * Gson model of one media stream entry, where each JSON key is bound to a property by its exact
 * capitalized name through SerializedName. Every property is nullable and defaults to null, so any
 * key missing from the payload is simply left null. Because every parameter has a default, Kotlin
 * also generates a no-argument constructor.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * Data class equality and copy cover all properties, so two streams differing only in one field,
 * such as bitRate, are unequal.
 */
data class PlaybackMediaStream(
    @SerializedName("Index") val index: Int? = null,
    @SerializedName("Type") val type: String? = null,
    @SerializedName("Codec") val codec: String? = null,
    @SerializedName("Language") val language: String? = null,
    @SerializedName("DisplayTitle") val displayTitle: String? = null,
    @SerializedName("IsDefault") val isDefault: Boolean? = null,
    @SerializedName("IsForced") val isForced: Boolean? = null,
    @SerializedName("IsExternal") val isExternal: Boolean? = null,
    @SerializedName("DeliveryUrl") val deliveryUrl: String? = null,
    @SerializedName("BitRate") val bitRate: Int? = null,
    @SerializedName("Width") val width: Int? = null,
    @SerializedName("Height") val height: Int? = null,
    @SerializedName("VideoRange") val videoRange: String? = null,
    @SerializedName("Profile") val profile: String? = null,
    @SerializedName("AverageFrameRate") val averageFrameRate: Double? = null,
    @SerializedName("RealFrameRate") val realFrameRate: Double? = null,
    @SerializedName("Level") val level: Double? = null,
    @SerializedName("AspectRatio") val aspectRatio: String? = null,
    @SerializedName("IsInterlaced") val isInterlaced: Boolean? = null,
    @SerializedName("BitDepth") val bitDepth: Int? = null,
    @SerializedName("PixelFormat") val pixelFormat: String? = null,
    @SerializedName("Channels") val channels: Int? = null,
    @SerializedName("ChannelLayout") val channelLayout: String? = null,
    @SerializedName("SampleRate") val sampleRate: Int? = null,
)
