/*
 * Identifies the exact focusable home element: the avatar and navigation items are singletons,
 * while hero actions and cards are data classes carrying an action or position.
 */
package com.quanebex.visink.core.home

sealed interface HomeFocusTarget {
    data object Avatar : HomeFocusTarget
    data object NavHome : HomeFocusTarget
    data object NavSearch : HomeFocusTarget
    data object NavMine : HomeFocusTarget

    /**
     * Data class equality compares only the action, so equal actions mean equal targets.
     */
    data class HeroAction(
        val action: Action,
    ) : HomeFocusTarget {
        enum class Action {
            Continue,
            Restart,
            Favorite,
            Detail,
        }
    }

    data class ResumeCard(
        val index: Int,
    ) : HomeFocusTarget

    data class RecentlyAddedCard(
        val index: Int,
    ) : HomeFocusTarget

    /**
     * Two library card targets are equal only when both folderId and index match.
     */
    data class LibraryCard(
        val folderId: String,
        val index: Int,
    ) : HomeFocusTarget

    data class FolderCard(
        val index: Int,
    ) : HomeFocusTarget
}
