/*
 * One page of Emby items, with a total record count and a truncation flag.
 */
package com.quanebex.visink.data

data class EmbySearchPage(
    val items: List<EmbyItem>,
    val totalRecordCount: Int,
    val isTruncated: Boolean
)
