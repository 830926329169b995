/*
 * Gson target for a playback reply; both fields stay null when the JSON omits them.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class PlaybackInfoResponse(
    @SerializedName("MediaSources") val mediaSources: List<PlaybackMediaSource>? = null,
    @SerializedName("PlaySessionId") val playSessionId: String? = null,
)
