/*
 * Wraps MainActivity.handleHomeRowFocused as a two-argument callback, forwarding the row and the
 * Int in the same order.
 */
package com.quanebex.visink

import com.quanebex.visink.ui.HomeRow

private class HomeRowFocusedForwarder(
    private val receiver: MainActivity
) : Function2<HomeRow, Int, Unit> {
    override fun invoke(p1: HomeRow, p2: Int) {
        receiver.handleHomeRowFocused(p1, p2)
    }
}
