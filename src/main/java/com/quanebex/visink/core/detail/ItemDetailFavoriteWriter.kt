/*
 * Contract for setting or clearing an item's favorite flag from a coroutine.
 */
package com.quanebex.visink.core.detail

interface ItemDetailFavoriteWriter {
    suspend fun setFavorite(itemId: String, value: Boolean)
}
