/*
 * Suspending write that sets one item's played flag to the given value.
 */
package com.quanebex.visink.core.detail

interface ItemDetailPlayedWriter {
    suspend fun setPlayed(
        itemId: String,
        value: Boolean,
    )
}
