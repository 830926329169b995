/*
 * Gson wrapper for a list response whose Items may be absent, leaving items null.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class EmbySeriesIdentityPage(
    @SerializedName("Items") val items: List<EmbySeriesIdentity>? = null,
)
