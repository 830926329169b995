/*
 * Gson model of one series item; every field is nullable, so missing JSON keys leave it null.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class EmbySeriesIdentity(
    @SerializedName("Id") val id: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Type") val type: String? = null,
    @SerializedName("ProviderIds") val providerIds: Map<String, String>? = null,
)
