/*
 * Helpers that report which adapter positions a RecyclerView currently shows on screen, for
 * deciding which artwork to load.
 */
@file:JvmName("ArtworkSettleGateKt")

package com.quanebex.visink.ui

import android.graphics.Rect
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal const val DEFAULT_ARTWORK_SETTLE_MS = 100L

/**
 * Returns null if the view is hidden, has no visible area, lacks a LinearLayoutManager or shows no
 * items; rect is overwritten as a buffer.
 */
fun RecyclerView.visibleArtworkRange(rect: Rect): IntRange? {
    if (!isShown || !getGlobalVisibleRect(rect) || rect.width() <= 0 || rect.height() <= 0) {
        return null
    }

    val manager = layoutManager as? LinearLayoutManager ?: return null
    val first = manager.findFirstVisibleItemPosition()
    val last = manager.findLastVisibleItemPosition()
    if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return null

    return first..last
}

/**
 * Renamed because this wrapper and the extension compile to the same static signature.
 */
@JvmName("visibleArtworkRangeOf")
fun visibleArtworkRange(recyclerView: RecyclerView, rect: Rect): IntRange? = recyclerView.visibleArtworkRange(rect)
