/*
 * Gson shape of the MediaSegments response; when Items is absent, the field stays null.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class EmbyMediaSegmentsResponseDto(
    @SerializedName("Items") val items: List<EmbyMediaSegmentDto>? = null,
)
