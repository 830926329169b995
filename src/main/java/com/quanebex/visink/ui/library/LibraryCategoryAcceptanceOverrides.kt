package com.quanebex.visink.ui.library

import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.library.LibraryBrowseSettings

/**
 * Debug-only acceptance seam for the library screen. Nothing installs an override here, so the
 * flow path is always used when a folder id is given and legacy fetches return null.
 */
internal object LibraryCategoryAcceptanceOverrides {
    @Volatile
    private var lastToastResId = 0

    fun hasOverride(): Boolean = false

    suspend fun fetch(
        parentId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings,
        includeItemTypes: String?,
    ): ContentItemsPage? = null

    fun setLastToastResId(resId: Int) {
        lastToastResId = resId
    }
}
