/*
 * Runnable that refreshes the activity backdrop's top crop when it runs.
 */
package com.quanebex.visink.ui.detail

private class ItemDetailBackdropRefreshRunnable(
    private val activity: ItemDetailActivity,
) : Runnable {
    override fun run() {
        activity.backdrop.refreshTopCrop()
    }
}
