/*
 * Forwards a chosen PrimaryPage to MainActivity.selectHomePrimaryPage, so that activity method can
 * be passed as a one-argument function value.
 */
package com.quanebex.visink

import com.quanebex.visink.core.navigation.PrimaryPage

private class HomePrimaryPageSelectionForwarder(
    private val receiver: MainActivity
) : Function1<PrimaryPage, Unit> {
    override fun invoke(p1: PrimaryPage) {
        receiver.selectHomePrimaryPage(p1)
    }
}
