/*
 * Gson-mapped page of item details plus a total record count, both null when absent from the JSON.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class PersonDetailListResponse(
    @SerializedName("Items") val items: List<EmbyItemDetail>? = null,
    @SerializedName("TotalRecordCount") val totalRecordCount: Int? = null,
)
