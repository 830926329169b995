/*
 * Holds the immutable state of one content screen: its mode, header texts, an optional hero card,
 * cards and paging data; left at their defaults, it gives no cards, no settings and nothing more
 * to load.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.library.LibraryBrowseSettings

data class ContentPage(
    val mode: Mode,
    val title: String,
    val subtitle: String,
    val badge: String,
    val message: String,
    val searchQuery: String = "",
    val heroCard: ContentCard? = null,
    val cards: List<ContentCard> = emptyList(),
    val favoriteActionLabel: String = "",
    val librarySettings: LibraryBrowseSettings? = null,
    val canLoadMore: Boolean = false,
    val totalRecordCount: Int = 0
) {
    /**
     * Says which kind of screen the page is showing.
     */
    enum class Mode {
        Library,
        Search,
        Settings,
        Person,
        ServerManagement
    }
}
