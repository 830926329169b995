/*
 * Serializable description of one selectable audio track, with an optional language and a default
 * flag.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class AudioTrack(
    val id: String,
    val title: String,
    val language: String?,
    val isDefault: Boolean,
) : Serializable
