package com.quanebex.visink.data

/**
 * 对应 Emby UserItemDataDto
 */
data class UserData(
    val Played: Boolean? = null,
    val PlayedPercentage: Double? = null,
    val IsFavorite: Boolean? = null,
    val PlaybackPositionTicks: Long? = null,
    val LastPlayedDate: String? = null,
    val PlayCount: Int? = null,
    val UnplayedItemCount: Int? = null,
)
