/*
 * Maps each primary page one to one onto its root destination, as RootCoordinator does for
 * SelectPrimary.
 */
package com.quanebex.visink.core.navigation

fun PrimaryPage.toRootDestination(): RootDestination = when (this) {
    PrimaryPage.Home -> RootDestination.Home
    PrimaryPage.Search -> RootDestination.Search
    PrimaryPage.Mine -> RootDestination.Mine
    PrimaryPage.Settings -> RootDestination.Settings
}
