/*
 * Exposes the activity's ViewModelStore as a no-argument function, reading the property on each
 * call.
 */
package com.quanebex.visink.ui.person

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
