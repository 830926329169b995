/*
 * Gson model of one search hint, mapping the server's capitalized JSON names to properties; every
 * field is nullable and stays null when its name is missing from the response.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class SearchHint(
    @SerializedName("ItemId") val itemId: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Type") val type: String? = null,
    @SerializedName("PrimaryImageTag") val primaryImageTag: String? = null,
    @SerializedName("ImageTag") val imageTag: String? = null,
    @SerializedName("BackdropImageTag") val backdropImageTag: String? = null,
    @SerializedName("ProductionYear") val productionYear: Int? = null
)
