/*
 * Holds one selectable track row: id, two labels, selected flag.
 */
package com.quanebex.visink.core.detail

data class ItemDetailTrackOption(
    val id: String,
    val title: String,
    val subtitle: String,
    val selected: Boolean,
)
