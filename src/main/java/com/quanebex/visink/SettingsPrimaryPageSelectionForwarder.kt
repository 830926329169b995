/*
 * Forwards a chosen PrimaryPage to MainActivity.selectSettingsPrimaryPage, so that method can be
 * passed as a one-argument function.
 */
package com.quanebex.visink

import com.quanebex.visink.core.navigation.PrimaryPage

private class SettingsPrimaryPageSelectionForwarder(
    private val receiver: MainActivity
) : Function1<PrimaryPage, Unit> {
    override fun invoke(p1: PrimaryPage) {
        receiver.selectSettingsPrimaryPage(p1)
    }
}
