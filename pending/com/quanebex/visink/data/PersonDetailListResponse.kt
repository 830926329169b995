package com.quanebex.visink.data

/**
 * Both fields are nullable with null defaults, so a missing list or count stays null.
 */
data class PersonDetailListResponse(
    val Items: List<EmbyItemDetail>? = null,
    val TotalRecordCount: Int? = null,
)
