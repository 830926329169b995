/*
 * Display strings for media-info fields; track labels are built from an integer argument.
 */
package com.quanebex.visink.core.player

data class PlayerMediaInfoLabels(
    val codec: String,
    val container: String,
    val resolution: String,
    val bitrate: String,
    val frameRate: String,
    val dynamicRange: String,
    val backend: String,
    val defaultTrack: String,
    val audioTrack: (Int) -> String,
    val subtitleTrack: (Int) -> String
)
