package com.quanebex.visink.ui.detail

import com.quanebex.visink.core.detail.ItemDetailMediaInfoSelection

/** One media-info card: a version, audio or subtitle track, with the selection it applies. */
data class ItemDetailMediaInfoPanel(
    val id: String,
    val eyebrow: String,
    val selected: Boolean,
    val rows: List<Row>,
    val selection: ItemDetailMediaInfoSelection,
) {
    data class Row(val label: String, val value: String)
}
