/*
 * Gson model of an item list response: the items and total record count, each null when absent.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class ItemListResponse(
    @SerializedName("Items") val items: List<EmbyItem>? = null,
    @SerializedName("TotalRecordCount") val totalRecordCount: Int? = null
)
