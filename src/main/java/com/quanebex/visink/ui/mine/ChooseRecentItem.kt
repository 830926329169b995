/*
 * Selects a recent item in the coordinator by its id alone.
 */
package com.quanebex.visink.ui.mine

import com.quanebex.visink.core.mine.MineRecentItem

private suspend fun MineActivity.chooseRecentItem(item: MineRecentItem) {
    coordinator.selectRecentItem(item.id)
}
