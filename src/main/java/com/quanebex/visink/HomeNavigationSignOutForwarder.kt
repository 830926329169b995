/*
 * Passes a Boolean through to MainActivity.signOut when invoked as a callback.
 */
package com.quanebex.visink

private class HomeNavigationSignOutForwarder(
    private val receiver: MainActivity
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        receiver.signOut(p1)
    }
}
