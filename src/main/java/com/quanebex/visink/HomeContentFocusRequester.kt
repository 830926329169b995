/*
 * Adapts MainActivity.requestHomeContentFocus to a function value taking a PrimaryTopItem,
 * returning the activity's Boolean result unchanged.
 */
package com.quanebex.visink

import com.quanebex.visink.core.navigation.PrimaryTopItem

private class HomeContentFocusRequester(
    private val receiver: MainActivity
) : Function1<PrimaryTopItem, Boolean> {
    override fun invoke(p1: PrimaryTopItem): Boolean {
        return receiver.requestHomeContentFocus(p1)
    }
}
