/*
 * Batch detail lookup that returns a String-keyed map; unless an implementation overrides it, the
 * default body returns an empty map for any input.
 */
package com.quanebex.visink.data

interface EmbyItemBatchGateway {
    suspend fun fetchItemDetailsByIds(
        session: EmbySession,
        itemIds: List<String>,
        fields: String,
        enableUserData: Boolean = false,
        enableImageTypes: String? = null,
        fresh: Boolean = false,
    ): Map<String, EmbyItemDetail> = emptyMap()
}
