/*
 * Derives top bar behaviour from the current page and the sign-in state: whether the tabs show,
 * which item is active, where focus lands by default and the order focus moves in.
 */
package com.quanebex.visink.core.navigation

data class PrimaryTopNavigationPolicy(
    val page: PrimaryPage,
    val signedIn: Boolean
) {
    val showsPrimaryTabs: Boolean = signedIn
    val activeItem: PrimaryTopItem? = when (page) {
        PrimaryPage.Home -> PrimaryTopItem.Home
        PrimaryPage.Search -> PrimaryTopItem.Search
        PrimaryPage.Mine -> PrimaryTopItem.Mine
        PrimaryPage.Settings -> null
    }

    /**
     * Settings has no tab, so when signed in on Settings, focus falls back to Home.
     */
    val fallbackItem: PrimaryTopItem = when {
        !signedIn -> PrimaryTopItem.Avatar
        activeItem == null -> PrimaryTopItem.Home
        else -> activeItem
    }

    val focusOrder: List<PrimaryTopItem> = if (!signedIn) {
        listOf(PrimaryTopItem.Avatar)
    } else {
        listOf(PrimaryTopItem.Home, PrimaryTopItem.Search, PrimaryTopItem.Mine, PrimaryTopItem.Avatar)
    }
}
