/*
 * Gson-mapped item counts per type; a field left out of the JSON stays null.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class EmbyItemCounts(
    @SerializedName("MovieCount") val movieCount: Int? = null,
    @SerializedName("SeriesCount") val seriesCount: Int? = null,
    @SerializedName("EpisodeCount") val episodeCount: Int? = null,
)
