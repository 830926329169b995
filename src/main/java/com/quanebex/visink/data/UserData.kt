package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * 对应 Emby UserItemDataDto
 */
data class UserData(
    @SerializedName("Played") val played: Boolean? = null,
    @SerializedName("PlayedPercentage") val playedPercentage: Double? = null,
    @SerializedName("IsFavorite") val isFavorite: Boolean? = null,
    @SerializedName("PlaybackPositionTicks") val playbackPositionTicks: Long? = null,
    @SerializedName("LastPlayedDate") val lastPlayedDate: String? = null,
    @SerializedName("PlayCount") val playCount: Int? = null,
    @SerializedName("UnplayedItemCount") val unplayedItemCount: Int? = null,
)
