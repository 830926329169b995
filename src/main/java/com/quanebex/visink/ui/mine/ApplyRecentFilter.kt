/*
 * Passes the chosen recent filter straight to the coordinator's selection.
 */
package com.quanebex.visink.ui.mine

import com.quanebex.visink.core.mine.MineRecentFilter

private suspend fun MineActivity.applyRecentFilter(filter: MineRecentFilter) {
    coordinator.selectRecentFilter(filter)
}
