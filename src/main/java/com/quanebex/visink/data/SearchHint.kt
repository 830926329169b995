package com.quanebex.visink.data

/**
 * All fields are nullable, including ItemId, and default to null.
 */
data class SearchHint(
    val ItemId: String? = null,
    val Name: String? = null,
    val Type: String? = null,
    val PrimaryImageTag: String? = null,
    val ImageTag: String? = null,
    val BackdropImageTag: String? = null,
    val ProductionYear: Int? = null
)
