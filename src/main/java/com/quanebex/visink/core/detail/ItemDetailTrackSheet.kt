/*
 * Bundles one track kind with its options and a return focus target.
 */
package com.quanebex.visink.core.detail

data class ItemDetailTrackSheet(
    val kind: ItemDetailTrackKind,
    val options: List<ItemDetailTrackOption>,
    val returnFocus: ItemDetailFocusTarget,
)
