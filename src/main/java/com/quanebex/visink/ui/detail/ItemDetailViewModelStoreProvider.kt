/*
 * Provider that returns the activity's ViewModelStore on each call, for places that expect a store
 * producer.
 */
package com.quanebex.visink.ui.detail

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ItemDetailViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
