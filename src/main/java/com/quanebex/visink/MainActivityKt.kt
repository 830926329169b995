/*
 * Holds top-level home focus helpers, which the JVM sees as members of a class named
 * MainActivityKt.
 */
@file:JvmName("MainActivityKt")

package com.quanebex.visink

import com.quanebex.visink.core.home.HomeFocusTarget

/**
 * Navigation entries and the avatar are not home content, while hero actions and every card kind
 * are; with no else branch, a new subtype must be classified here.
 */
internal fun HomeFocusTarget.isHomeContentFocusTarget(): Boolean = when (this) {
    HomeFocusTarget.NavHome,
    HomeFocusTarget.NavSearch,
    HomeFocusTarget.NavMine,
    HomeFocusTarget.Avatar -> false
    is HomeFocusTarget.HeroAction,
    is HomeFocusTarget.ResumeCard,
    is HomeFocusTarget.FolderCard,
    is HomeFocusTarget.RecentlyAddedCard,
    is HomeFocusTarget.LibraryCard -> true
}

/**
 * Pinned rows with focus in the top navigation give false, while unpinned rows with that focus
 * give true.
 */
fun homeNavigationFocusIsTransient(
    rowsPinnedToHeroRest: Boolean,
    focusInTopNavigation: Boolean
): Boolean = !rowsPinnedToHeroRest && focusInTopNavigation
