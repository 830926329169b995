/*
 * Refreshes continue-watching, then queues the preferred-focus request on the row's view to run
 * later.
 */
package com.quanebex.visink.ui.mine

internal suspend fun MineActivity.refreshContinueWatchingAndFocus() {
    coordinator.refreshContinueWatching()
    continueRow.post { requestPreferredFocus() }
}
