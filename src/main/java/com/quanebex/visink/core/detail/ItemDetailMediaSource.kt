/*
 * Describes one playable media source: its audio, subtitle and video streams, plus optional file
 * size, bitrate, container and path.
 */
package com.quanebex.visink.core.detail

/**
 * Only id and title have no default, so callers can pass just what they know.
 */
data class ItemDetailMediaSource(
    val id: String,
    val name: String? = null,
    val title: String,
    val subtitle: String = "",
    val audioStreams: List<ItemDetailMediaStream> = emptyList(),
    val subtitleStreams: List<ItemDetailMediaStream> = emptyList(),
    val videoStreams: List<ItemDetailMediaStream> = emptyList(),
    val sizeBytes: Long? = null,
    val bitrate: Int? = null,
    val container: String? = null,
    val path: String? = null,
)
