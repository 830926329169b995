/*
 * Picks where top bar focus returns to. A recorded content origin wins over the last focused Home,
 * Search or Mine tab, which wins over the fixed fallback. Neither value is ever cleared.
 */
package com.quanebex.visink.core.navigation

class PrimaryTopFocusMemory(private val fallback: PrimaryTopItem) {
    private var lastPrimaryTab: PrimaryTopItem? = null
    private var contentOrigin: PrimaryTopItem? = null

    fun recordTopFocus(item: PrimaryTopItem?) {
        if (item == PrimaryTopItem.Home || item == PrimaryTopItem.Search || item == PrimaryTopItem.Mine) {
            lastPrimaryTab = item
        }
    }

    fun recordContentEntry(item: PrimaryTopItem?) {
        if (item != null) {
            contentOrigin = item
        }
    }

    fun getReturnTarget(): PrimaryTopItem = contentOrigin ?: lastPrimaryTab ?: fallback
}
