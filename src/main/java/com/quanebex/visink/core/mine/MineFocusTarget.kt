/*
 * Each variant names one focusable spot on the page: the card and person variants carry a list
 * index, and the filter variant carries the focused tab.
 */
package com.quanebex.visink.core.mine

/**
 * Logical focus target for the "我的" page.
 */
sealed interface MineFocusTarget {
    data object NavMine : MineFocusTarget
    data class ContinueCard(val index: Int) : MineFocusTarget
    data class RecentFilter(val filter: MineRecentFilter) : MineFocusTarget
    data class RecentCard(val index: Int) : MineFocusTarget
    data class FavoritePerson(val index: Int) : MineFocusTarget
}
