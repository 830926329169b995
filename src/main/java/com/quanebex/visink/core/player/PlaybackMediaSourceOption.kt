/*
 * Holds one candidate media source for playback: its stream decision, how to locate the stream,
 * its track lists, optional file and codec details, and what the server reported about delivery,
 * in a form that Java serialization can write.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

/**
 * Only id, container, decision and streamLocator must be passed; the other fields default to null,
 * empty lists or false.
 */
data class PlaybackMediaSourceOption(
    val id: String?,
    val container: String?,
    val decision: StreamDecision,
    val streamLocator: PlaybackStreamLocator,
    val subtitleTracks: List<SubtitleTrack> = emptyList(),
    val audioTracks: List<AudioTrack> = emptyList(),
    val name: String? = null,
    val path: String? = null,
    val sizeBytes: Long? = null,
    val bitrate: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val videoRange: String? = null,
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val mediaStreams: List<PlaybackMediaStreamInfo> = emptyList(),
    val serverDeliveryMode: String? = null,
    val serverDeliveryNegotiated: Boolean = false,
    val serverOutputContainer: String? = null,
    val serverOutputVideoCodec: String? = null,
    val serverOutputAudioCodec: String? = null
) : Serializable
