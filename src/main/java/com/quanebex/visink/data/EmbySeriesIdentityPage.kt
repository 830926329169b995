package com.quanebex.visink.data

/**
 * Items may be null as well as empty, so callers must handle both.
 */
data class EmbySeriesIdentityPage(
    val Items: List<EmbySeriesIdentity>? = null,
)
