package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * Serialized names keep the capitalized casing, and every field defaults to null.
 */
data class EmbyMediaSegmentDto(
    @SerializedName("StartTicks") val startTicks: Long? = null,
    @SerializedName("EndTicks") val endTicks: Long? = null,
    @SerializedName("Type") val type: String? = null
)
