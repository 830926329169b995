package com.quanebex.visink.data

/**
 * Every field is nullable and defaults to null, so any subset may be absent.
 */
data class EmbySeriesIdentity(
    val Id: String? = null,
    val Name: String? = null,
    val Type: String? = null,
    val ProviderIds: Map<String, String>? = null,
)
