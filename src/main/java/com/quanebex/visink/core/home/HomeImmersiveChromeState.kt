/*
 * Derives chrome flags from one idle flag: when idle, navigation is hidden and unfocusable, and
 * remote wake is enabled.
 */
package com.quanebex.visink.core.home

data class HomeImmersiveChromeState(
    val isIdle: Boolean,
) {
    val showsNavigationActions: Boolean = !isIdle
    val navigationCanReceiveFocus: Boolean = !isIdle
    val remoteWakeEnabled: Boolean = isIdle
}
