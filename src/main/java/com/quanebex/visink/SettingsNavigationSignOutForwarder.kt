/*
 * Passes a Boolean through to MainActivity.signOut for the settings navigation callback.
 */
package com.quanebex.visink

private class SettingsNavigationSignOutForwarder(
    private val receiver: MainActivity
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        receiver.signOut(p1)
    }
}
