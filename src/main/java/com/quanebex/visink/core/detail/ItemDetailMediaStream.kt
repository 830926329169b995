/*
 * Describes a single audio, video or subtitle stream by its index, with display text, flags and
 * codec details; details that fit only some kinds of stream are nullable.
 */
package com.quanebex.visink.core.detail

/**
 * Only index and title are required; the Boolean flags default to false and the other details to
 * null, so an unknown value stays distinct from zero.
 */
data class ItemDetailMediaStream(
    val index: Int,
    val language: String? = null,
    val title: String,
    val subtitle: String = "",
    val isDefault: Boolean = false,
    val codec: String? = null,
    val bitrate: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val videoRange: String? = null,
    val profile: String? = null,
    val frameRate: Double? = null,
    val level: Double? = null,
    val aspectRatio: String? = null,
    val interlaced: Boolean = false,
    val bitDepth: Int? = null,
    val pixelFormat: String? = null,
    val channels: Int? = null,
    val channelLayout: String? = null,
    val sampleRate: Int? = null,
    val isForced: Boolean = false,
    val isExternal: Boolean = false,
)
