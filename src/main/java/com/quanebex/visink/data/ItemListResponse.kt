package com.quanebex.visink.data

/**
 * Both fields default to null, so a response missing either key still parses.
 */
data class ItemListResponse(
    val Items: List<EmbyItem>? = null,
    val TotalRecordCount: Int? = null
)
