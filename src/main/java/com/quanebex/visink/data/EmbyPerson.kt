package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * @SerializedName matches the capitalized Emby JSON keys; nullable defaults tolerate missing keys.
 */
data class EmbyPerson(
    @SerializedName("Id") val id: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Role") val role: String? = null,
    @SerializedName("Type") val type: String? = null,
    @SerializedName("PrimaryImageTag") val primaryImageTag: String? = null
)
