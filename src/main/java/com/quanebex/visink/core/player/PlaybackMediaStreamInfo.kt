/*
 * Describes one audio, video or other stream of a playable item by kind, codec, language, flags
 * and format details. Every field other than id and kind defaults to null or false. It implements
 * Serializable so it can pass through Java object serialization.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class PlaybackMediaStreamInfo(
    val id: Int,
    val kind: String,
    val codec: String? = null,
    val language: String? = null,
    val displayTitle: String? = null,
    val isDefault: Boolean = false,
    val isForced: Boolean = false,
    val isExternal: Boolean = false,
    val bitrate: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val videoRange: String? = null,
    val profile: String? = null,
    val frameRate: Double? = null,
    val bitDepth: Int? = null,
    val channels: Int? = null,
    val channelLayout: String? = null,
    val sampleRate: Int? = null
) : Serializable
