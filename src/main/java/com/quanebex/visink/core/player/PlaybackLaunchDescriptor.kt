/*
 * Serializable identity fields that a resolved playback request must still match.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class PlaybackLaunchDescriptor(
    val itemId: String,
    val title: String,
    val itemType: String,
    val seriesId: String?,
    val resumeTicks: Long,
    val sourceRoute: String,
) : Serializable
