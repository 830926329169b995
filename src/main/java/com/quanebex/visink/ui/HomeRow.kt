/*
 * Describes one home row: its header texts, card list, kind, and optional folder id, trailing
 * count and title-skeleton flag.
 */
package com.quanebex.visink.ui

data class HomeRow(
    val id: String,
    val title: String,
    val emptyMessage: String,
    val kind: HomeRowKind,
    val cards: List<HomeShelfItem>,
    val folderId: String? = null,
    val trailingCount: Int? = null,
    val showTitleSkeleton: Boolean = false,
) {
    /**
     * Exhaustive over HomeRowKind, so any new kind must pick a shape; resume and folder rows use
     * landscape cards, the rest use portrait.
     */
    val cardType: HomeCardType
        get() = when (kind) {
            HomeRowKind.Resume -> HomeCardType.Landscape
            HomeRowKind.RecentlyAdded -> HomeCardType.Portrait
            HomeRowKind.Library -> HomeCardType.Portrait
            HomeRowKind.Folders -> HomeCardType.Landscape
            HomeRowKind.Loading -> HomeCardType.Portrait
        }
}
