/*
 * Suspending single-method hook that sets an item's favorite flag, and a lambda can implement it.
 */
package com.quanebex.visink.core.home

fun interface HomeFavoriteWriter {
    suspend fun setFavorite(itemId: String, favorite: Boolean)
}
