/*
 * Gson shape for the intro start and end markers; a missing field leaves null.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

internal data class EmbyEpisodeIntroTimestampsDto(
    @SerializedName("IntroStart") val introStart: Double? = null,
    @SerializedName("IntroEnd") val introEnd: Double? = null
)
