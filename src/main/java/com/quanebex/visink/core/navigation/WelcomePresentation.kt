/*
 * Pairs the welcome action label with the root destination it opens.
 */
package com.quanebex.visink.core.navigation

data class WelcomePresentation(
    val actionCopy: WelcomeActionCopy,
    val destination: RootDestination,
)
