/*
 * Chapter entry parsed from JSON fields Name, StartPositionTicks and ImageTag; every field may be
 * absent and defaults to null.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class EmbyChapter(

    @SerializedName("Name") val name: String? = null,

    @SerializedName("StartPositionTicks") val startPositionTicks: Long? = null,

    @SerializedName("ImageTag") val imageTag: String? = null
)
