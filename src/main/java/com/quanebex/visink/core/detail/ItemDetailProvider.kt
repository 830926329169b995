/*
 * Suspending fetch of one item by id; similar items default to empty.
 */
package com.quanebex.visink.core.detail

interface ItemDetailProvider {
    suspend fun fetchItem(itemId: String, fresh: Boolean): ItemDetailItem

    suspend fun fetchSimilar(itemId: String, limit: Int): List<ItemDetailSummary> = emptyList()
}
