/*
 * Wraps MainActivity.handleHomeRowSelected as a two-argument callback, passing the row and the
 * selected shelf item straight through in order.
 */
package com.quanebex.visink

import com.quanebex.visink.ui.HomeRow
import com.quanebex.visink.ui.HomeShelfItem

private class HomeRowSelectedForwarder(
    private val receiver: MainActivity
) : Function2<HomeRow, HomeShelfItem, Unit> {
    override fun invoke(p1: HomeRow, p2: HomeShelfItem) {
        receiver.handleHomeRowSelected(p1, p2)
    }
}
