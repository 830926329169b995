package com.quanebex.visink.data

/**
 * Property names keep the capitalized casing, and every field defaults to null.
 */
data class EmbyMediaSegmentDto(
    val StartTicks: Long? = null,
    val EndTicks: Long? = null,
    val Type: String? = null
)
