/*
 * Function object that forwards a sign-out request, along with its restart flag, to the activity.
 */
package com.quanebex.visink.ui.detail

private class ItemDetailSignOutHandler(
    private val activity: ItemDetailActivity,
) : (Boolean) -> Unit {
    override fun invoke(restart: Boolean) {
        activity.signOut(restart)
    }
}
